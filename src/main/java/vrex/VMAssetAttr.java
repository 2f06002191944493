package vrex;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import mlib.MDataSet;
import mlib.MDataString;
import mlib.MException;
import mlib.MInteger;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8ServiceWriter;
import v8.V8XOptions;

import vxmt.VXMT;

@SuppressWarnings("DuplicatedCode")
public class VMAssetAttr implements Serializable {
   // Construct logger
   private static final Logger v8Logger = LogManager.getLogger(V8ServiceWriter.class);

   private static final long serialVersionUID = 1L;

   // AVN format = meterName, PM~PMNum or MPM~MasterPMNum
   //                PM AVN~DBE  or PM AVN~MBE~meterName
   public String     iAVN;             // Attribute Value Name
   public long       iPMUId;           // Primary Key in PM table
   public String     iPMNum;           // PM Number
   public long       iTRId;            // Primary Key in TR table
   public String     iTRWOLGroup;      // TR Work order line group
   public String     iExp;             // Event expression; e.g. alert at 5.0 {days} and 10.0 {miles}
   public int        iRev;             // PM Revision Number (pm.plusampmrevisionnum)
   public boolean    iOverride;        // Override master PM updates flag
   public boolean    iSoftTask;        // Is this a soft task
   public boolean    iShLife;          // Is this a shared life flag
   /**
    * When set, intervals are combined with "and"; otherwise with "or".
    */
   public boolean    iDOLD;            // Deadline or Last Done flag: combines intervals with "and" when set, "or" otherwise
   public double     iAverage;         // Average usage for the meter (only applies to meter attributes)
   public double     iTSR;             // Time since last repair
   public double     iTSO;             // Time since last overhaul
   public double     iTSI;             // Time since last inspection
   public double     iTS2;             // Time since last inspection 2
   public Date       iTSRReset;        // Time stamp of the last time iTSR was reset
   public Date       iTSOReset;        // Time stamp of the last time iTSO was reset
   public Date       iTSIReset;        // Time stamp of the last time iTSI was reset
   public Date       iTS2Reset;        // Time stamp of the last time iTS2 was reset
   public long       iAVCacheBlockId;  // Block ID of the AV cache for this attribute
   public int        iExtendedBy;      // The amount of the active PM extension
   public char       iExtendedByUnit;  // The unit of extension
   // Extension amount per meter name of the active PM extension
   public HashMap<String, Double> iExtMeterMap;

   /**
    * Working values filled in while events are processed, not loaded by buildCache.
    */
   public double     iCalcResult;      // Temporary variable to store the result of calculations before further processing of the event
   public HashMap<String, Double> iCalcRem;  // Calculated remaining values
   public long       iCalcDueDate;     // Temporary variable to store the Due Date before further processing of the event
   public long       iWorkOrderId;     // First work order found on the PM's anchor events

   // PMForecast
   public boolean    iUseTargetDate;         // Flag that indicates when to use target date
   public Date       iPMForecastNewDate;     // Forecast date used to make decisions when calculating the estimated meter-base date

   // Meter estimated date
   public Date iPMMeterEstDate;

   /**
    * A pipe-separated list of calendar units that isDateBased matches whole.
    */
   private static final String iDateUnits = "HOUR|DAY|WEEK|MONTH|YEAR";

   /**
    * Builds the attribute cache used for calculating and scheduling
    */
   public static void buildCache(MO mo, VMStatus vms, VMAsset vma) throws MException {
      // Asset meters are loaded before PMs, and initialize_TSX runs last because it walks the keys
      // that both loads put in iAttrMap.
      buildCache_AssetMeter(mo, vms, vma);

      buildCache_PM(mo, vms, vma);

      // Initialize the TSX table with a record, if needed
      initialize_TSX(mo, vma);
   }

   /**
    * Loads the active asset meters of the asset into the attribute cache
    */
   @SuppressWarnings({ "SqlDialectInspection", "SqlNoDataSourceInspection" })
   private static void buildCache_AssetMeter(MO mo, VMStatus vms, VMAsset vma) throws MException {
      // The option is read once so that the selected columns and the reads at positions 5 to 12
      // stay in step.
      boolean isOptTSX = V8XOptions.isOpt(mo, "TSX");

      MResultSet rs = mo.select(
        "select metername," + " plusaanchordate," + " plusaanchorcount," + " average"
                        + (isOptTSX
                                ? ",       sincelastrepair,"
                                        + " sincelastoverhaul,"
                                        + " sincelastinspect,"
                                        + " plusasincelastinspect2,"
                                        + "       plusalastrepresetdate,"
                                        + " plusalastovhresetdate,"
                                        + " plusalastinspresetdate,"
                                        + " plusalastinsp2resetdate"
                                : "")
                        + "  from assetmeter"
                        + " where assetnum = '"
                        + MDataString.toSQL(vma.iAssetNum)
                        + "'"
                        + "   and siteid = '"
                        + MDataString.toSQL(vma.iSiteId)
                        + "'"
                        + VXMT.ctrl(vma.iTenantId)
                        + "   and active = 1");
      try {
         while (rs.next()) {  // Load all the asset meters to attribute cache
            String MXMeterName = rs.getString(1);
            Date MXAnchorDate = rs.getDate(2);
            double MXAnchorCount = rs.getDouble(3);
            double MXAverage = rs.getDouble(4);

            VMAssetAttr attr = new VMAssetAttr();
            attr.iAVN = MXMeterName;
            attr.iAverage = MXAverage;
            // Asset meters are keyed by their bare meter name, with no "~". initialize_TSX relies on
            // this to tell them apart from PM keys.
            vma.iAttrMap.put(MXMeterName, attr);
            vma.iCalcMeters.add(MXMeterName);

            // Get the extra TSX fields if TSX option is set
            if (isOptTSX) {
               attr.iTSR = rs.getDouble(5);
               attr.iTSO = rs.getDouble(6);
               attr.iTSI = rs.getDouble(7);
               attr.iTS2 = rs.getDouble(8);

               attr.iTSRReset = rs.getDate(9);
               attr.iTSOReset = rs.getDate(10);
               attr.iTSIReset = rs.getDate(11);
               attr.iTS2Reset = rs.getDate(12);
            }

            // Cache the anchor
            VMAssetAV.createAV(mo, vms, vma, attr, null, MXMeterName, MXAnchorDate, "AV", MXAnchorCount);

            //  Prefetch the data for this AV
            VMAssetAV.buildCache(mo, vms, vma, attr, null);
         }
      } finally {
         rs.close();
      }
   }

   @SuppressWarnings({ "SqlDialectInspection", "SqlNoDataSourceInspection" })
   private static void buildCache_PM(MO mo, VMStatus vms, VMAsset vma) throws MException {

      boolean isOptSFT = V8XOptions.isOpt(mo, "SFT");
      boolean isOptSHL = V8XOptions.isOpt(mo, "SHL");
      boolean isOptWOL = V8XOptions.isOpt(mo, "WOL");

      // Active PMs of the asset that have an interval action
      MResultSet rs1 = mo
        .select(
                "select pmuid,"
                        + " pmnum,"
                        + " frequency,"
                        + " frequnit,"
                        + " masterpm,"
                        + "       plusaintaction,"
                        + " plusaawfrequnit,"
                        + " plusaalertint,"
                        + " plusawarnint,"
                        + "       plusadoldeadline,"
                        + " plusampmrevisionnum,"
                        + " overridemasterupd,"
                        + " plusatrid,"
                        + " (select distinct sd.maxvalue from"
                        + " synonymdomain sd, worktype wt where"
                        + " domainid='WORKTYPE' and sd.value=wt.type"
                        + " and wt.worktype = pm.worktype and"
                        + " wt.orgid=pm.orgid),"
                        + " usetargetdate,"
                        + " plusameterestdate"
                        + (isOptSFT ? ", plusasofttask" : "")
                        + (isOptSHL ? ", plusmshlife" : "")
                        + (isOptWOL ? ", plusawolgroup" : "")
                        + "  from pm"
                        + " where assetnum = '"
                        + MDataString.toSQL(vma.iAssetNum)
                        + "'"
                        + "   and siteid = '"
                        + MDataString.toSQL(vma.iSiteId)
                        + "'"
                        + VXMT.ctrl(vma.iTenantId)
                        + "   and plusaintaction is not null"
                        + "   and status in ("
                        + "         select sd.value from synonymdomain sd"
                        + "          where sd.domainid = 'PMSTATUS'"
                        + "            and sd.maxvalue = 'ACTIVE')");
      while (rs1.next()) {
         long MXPMUId = rs1.getLong(1);
         String MXPMNum = rs1.getString(2);
         int MXFrequency = rs1.getInt(3);
         String MXFreqUnit = rs1.getString(4);
         String MXMasterPMNum = rs1.getString(5);
         String MXIntAction = rs1.getString(6);
         String MXAWFreqUnit = rs1.getString(7);
         double MXAlertInt = rs1.getDouble(8);
         double MXWarnInt = rs1.getDouble(9);
         // Flag columns count as set only when equal to 1.
         boolean MXDOLD = rs1.getInt(10) == 1;
         int MXRev = rs1.getInt(11);
         boolean MXOverride = rs1.getInt(12) == 1;
         long MXTRId = rs1.getLong(13);
         String MXWorkType = rs1.getString(14); // Max Value of WORKTYPE

         boolean MXUseTargetDate = rs1.getInt(15) == 1;
         Date MXPlusAMeterEstDate = rs1.getDate(16);

         // Optional columns
         boolean MXSoftTask =
                 isOptSFT ? MInteger.value(rs1.getColumn("PLUSASoftTask")) == 1 : false;
         boolean MXShLife =
                 isOptSHL ? MInteger.value(rs1.getColumn("PLUSMShLife")) == 1 : false;
         String MXWOLGroup = isOptWOL ? (String)rs1.getColumn("PLUSAWOLGroup") : null;

         String exp = null;
         try {
            // If the work type is OVERHAUL, flag it in the VMAsset iOverhaul
            if (MXWorkType != null && MXWorkType.equals("OVERHAUL"))
               vma.iOverhaul = true;

            // If the work type is INSPECTION, flag it in the VMAsset iInspect
            if (MXWorkType != null && MXWorkType.equals("INSPECTION")) vma.iInspect = true;

            // If the work type is INSPECTION2, flag it in the VMAsset iInspect2
            if (MXWorkType != null && MXWorkType.equals("INSPECTION2")) vma.iInspect2 = true;

            // Load the event queue with alert, warning, deadline
            String[] ts = new String[] { "alert", "warning", "deadline" };
            // A positive frequency means the PM has a calendar interval; otherwise only the
            // pmmeter rows below feed the expression.
            if (MXFrequency > 0) { // Calendar based PMs
               // Alert
               event(ts, 0, MXDOLD, MXIntAction, MXAlertInt, MXAWFreqUnit, MXFrequency, MXFreqUnit);
               // Warning
               event(ts, 1, MXDOLD, MXIntAction, MXWarnInt, MXAWFreqUnit, MXFrequency, MXFreqUnit);
               // Deadline
               event(ts, 2, MXDOLD, null, 0.0, null, MXFrequency, MXFreqUnit);
            }

            // Do meterfrequencies (Check pmmeter)
            MResultSet rs2 = mo
              .select(
                      "select metername, frequency, plusaalertint, plusawarnint "
                              + " from pmmeter where pmnum = '"
                              + MDataString.toSQL(MXPMNum)
                              + "'"
                              + "   and assetnum = '"
                              + MDataString.toSQL(vma.iAssetNum)
                              + "'"
                              + "   and siteid = '"
                              + MDataString.toSQL(vma.iSiteId)
                              + "'"
                              + VXMT.ctrl(vma.iTenantId));
            while (rs2.next()) {
               String MXMeterName = rs2.getString(1);
               double MXMeterFrequency = rs2.getDouble(2);
               double MXMeterAlertInt = rs2.getDouble(3);
               double MXMeterWarnInt = rs2.getDouble(4);

               // add in the alert
               event(ts, 0, MXDOLD, MXIntAction, MXMeterAlertInt, null, MXMeterFrequency, MXMeterName);

               // add in the warning
               event(ts, 1, MXDOLD, MXIntAction, MXMeterWarnInt, null, MXMeterFrequency, MXMeterName);

               // add in the deadline
               event(ts, 2, MXDOLD, null, 0.0, null, MXMeterFrequency, MXMeterName);

            }

            rs2.close();

            // Store the PM in the attribute map
            VMAssetAttr attr = new VMAssetAttr();
            // A PM with a master PM is keyed by the master's number, so a later PM of the same
            // master replaces the earlier entry in iAttrMap.
            String avn = MXMasterPMNum == null ? "PM~" + MXPMNum : "MPM~" + MXMasterPMNum;
            exp = buildexp(ts);
            attr.iAVN = avn;
            attr.iPMUId = MXPMUId;
            attr.iPMNum = MXPMNum;
            attr.iTRId = MXTRId;
            attr.iTRWOLGroup = MXWOLGroup;
            attr.iExp = exp;
            attr.iRev = MXRev;
            attr.iOverride = MXOverride;
            attr.iSoftTask = MXSoftTask;
            attr.iShLife = MXShLife;
            attr.iDOLD = MXDOLD;

            attr.iUseTargetDate = MXUseTargetDate;
            attr.iPMMeterEstDate = MXPlusAMeterEstDate;

            // Add the attribute value to the attribute map
            vma.iAttrMap.put(avn, attr);

            // Parses the expression just built so that av can read the value and unit words of
            // each interval.
            VMEvent vme = parseExp(exp);
            // Fetch PM Anchor values (can be meter anchor values)
            av(mo, vms, vma, avn, vme, 2, MXPMUId, MXPMNum);

            // Check if PM Extension option is set
            if (V8XOptions.isOpt(mo, "PME")) {
               buildCache_PMExt(mo, vms, vma, attr);
            }

            // Check if PMR is activated
            if (V8XOptions.isOpt(mo, "PMR")) {
               buildCache_PMForecast(mo, vms, vma, attr);
            }
         } catch (Exception e) {
            v8Logger.error("Failed to Cache PM with PMUID=" + MXPMUId, e);
            if (exp != null) { // The expression was created, print it for debugging
               v8Logger.error("Expression = " + exp);
            }
         }
      }
      rs1.close();
   }

   // Appends one interval to the alert, warning or deadline text in ts[i]
   public static void event(
     String[] ts, int i, boolean dold, String awia, double awi, String awu, double f, String u) {
      // An interval with a zero frequency or no unit is not appended, so its label keeps no space
      // and buildexp leaves it out.
      if (f != 0 && u != null) {
         // Consider alert and warning -->
         if (i < 2) { // The deadline uses the plain frequency
            if (awia.equalsIgnoreCase("Percent")) {
               // Percent gives a share of the frequency: 30 days with awi 90 gives 27 days.
               f = f * awi / 100; // convert the frequency into an alert/warning
            } else { // Work on absolute values (ABS and Prior)
               if (awu != null && !awu.equals(u)) {
                  awi = convertUnits(awi, awu, u);
               }
               // now compute the final value
               if (awia.equalsIgnoreCase("ABS")) f = awi;
               else if (awia.equalsIgnoreCase("Prior")) f -= awi;
            }
         }

         // The first interval appended to a bare label adds " at ". Later ones are joined with "
         // and " when dold is set and " or " otherwise, e.g. "deadline at 30 {days} or 500.0
         // {miles}".
         ts[i] += ts[i].contains(" ") ? (dold ? " and " : " or ") : " at ";
         // A value of exactly 1 with a plural unit is written singular and without braces, e.g. "1
         // day". Any other value is written with its unit in braces, e.g. "30.0 {days}".
         if (f == 1 && u.toLowerCase().endsWith("s")) { // Determine singular or plural
            ts[i] += "1 " + u.toLowerCase().substring(0, u.length() - 1);
         } else {
            ts[i] += f + " " + "{" + u.toLowerCase() + "}";
         }
      }
   }

   /**
    * Converts through days using 7, 30 and 365 days per week, month and year. For example, 2 weeks
    * to months is 14 / 30, about 0.467. Any other unit, including days or a meter name, passes
    * through unscaled.
    */
   private static double convertUnits(double awi, String awu, String u) {
      double d1 = awi;
      if (awu.equalsIgnoreCase("Weeks")) d1 = awi * 7;
      else if (awu.equalsIgnoreCase("Months")) d1 = awi * 30;
      else if (awu.equalsIgnoreCase("Years")) d1 = awi * 365;

      if (u.equalsIgnoreCase("Weeks")) d1 = d1 / 7;
      else if (u.equalsIgnoreCase("Months")) d1 = d1 / 30;
      else if (u.equalsIgnoreCase("Years")) d1 = d1 / 365;
      return d1;
   }

   /**
    * Joins only the parts that got at least one interval, i.e. that contain a space, separated by
    * ", ". If none did, it returns an empty string.
    */
   public static String buildexp(String[] ts) {
      String s1 = "";
      for (String s2 : ts) {
         if (s2.contains(" ")) s1 += (s1.equals("") ? "" : ", ") + s2;
      }
      return s1;
   }

   /**
    * Load all the preventive maintenance attribute values
    */
   private static void av(
     MO mo, VMStatus vms, VMAsset vma, String pmavn, VMEvent vme, int i, long MXPMUId, String MXPMNum)
     throws MException {
      // Only the expression part at index i is walked; a PM with no interval for that part gets no
      // anchor attributes.
      if (vme.iExp[i] == null) return; // There is nothing to do

      // Add for each word that is not {and} or {or} a PM Attribute Value
      for (int j = 0; j < vme.iWords[i].length; j++) {
         String s2 = vme.iWords[i][j];
         if (s2.equals("and") || s2.equals("or")) continue;

         // Words alternate value and unit, so the pre-increment moves j onto the unit and the
         // loop's own j++ then skips past it. For "5.0 days and 10.0 miles", j visits 0 (5.0, unit
         // days), 2 (and) and 3 (10.0, unit miles).
         String s3 = vme.iWords[i][++j].toUpperCase();
         boolean DBE = isDateBased(s3);

         VMAssetAttr attr = new VMAssetAttr();
         // Key form is the PM key plus "~DBE" for a calendar interval or "~MBE~" plus the
         // uppercased meter name for a meter interval, e.g. "PM~100~MBE~MILES".
         attr.iAVN = pmavn + "~" + (DBE ? "DBE" : "MBE~" + s3);
         vma.iAttrMap.put(attr.iAVN, attr);

         // Check pmmeter
         long MXPMMeterId =
           DBE
                   ? 0L
                   : mo.queryLong(
                             "select pmmeterid "
                                     + " from pmmeter where pmnum = '"
                                     + MDataString.toSQL(MXPMNum)
                                     + "'"
                                     + "   and assetnum = '"
                                     + MDataString.toSQL(vma.iAssetNum)
                                     + "'"
                                     + "   and siteid = '"
                                     + MDataString.toSQL(vma.iSiteId)
                                     + "'"
                                     + VXMT.ctrl(vma.iTenantId)
                                     + "   and metername = '"
                                     + MDataString.toSQL(s3)
                                     + "'");

         MResultSet rs =
           mo
             .select(
               "select activedate, duecountoffset, workorderid "
                       + " from plusalfevent where assetid = "
                       + vma.iAssetId
                       + "   and siteid = '"
                       + MDataString.toSQL(vma.iSiteId)
                       + "'"
                       + "   and pmuid = "
                       + MXPMUId
                       + "   and pmmeterid"
                       + (MXPMMeterId == 0 ? " is null" : " = " + MXPMMeterId)
                       + "   and inactivedate is null"
                       + " order by activedate");
         try {
            while (rs.next()) {
               Date MXActiveDate = rs.getDate(1);
               // Column i of this select; av is only called with i = 2, which reads duecountoffset as
               // the anchor count for the deadline.
               double MXAnchorCount = rs.getDouble(i);
               long workOrderId = rs.getLong(3);
               if (workOrderId > 0) {
                  // The PM entry was put into iAttrMap before av was called, so this lookup finds it.
                  // Rows come in activedate order, so the work order kept is the one on the earliest
                  // anchor event that has one.
                  VMAssetAttr pmattr = vma.iAttrMap.get(pmavn);
                  if (pmattr.iWorkOrderId == 0) pmattr.iWorkOrderId = workOrderId;
               }
               VMAssetAV.createAV(mo, vms, vma, attr, null, attr.iAVN, MXActiveDate, "AV", MXAnchorCount);
            }
         } finally {
            rs.close();
         }
      }
   }

   /**
    * Check the PM extension table for an active extension of the PM. If there is one, store the
    * amount and unit of extension in the PM attribute and the extension per meter in its
    * iExtMeterMap
    */
   @SuppressWarnings({ "SqlDialectInspection", "SqlNoDataSourceInspection" })
   private static void buildCache_PMExt(MO mo, VMStatus vms, VMAsset vma, VMAssetAttr attr)
     throws MException {
      MResultSet rs1 =
        mo
          .select(
            "select extensionnum, extendedby,"
                    + " (select maxvalue from synonymdomain where domainid='FREQUNIT' and value=plusapmextension.frequnit)"
                    + " from plusapmextension"
                    + " where pmnum = '"
                    + MDataString.toSQL(attr.iPMNum)
                    + "'"
                    + VXMT.ctrl(vma.iTenantId)
                    + "   and siteid = '"
                    + MDataString.toSQL(vma.iSiteId)
                    + "'"
                    + "   and status in ("
                    + "         select sd.value from synonymdomain sd"
                    + "          where sd.domainid = 'PLUSAPMEXTSTATUS'"
                    + "            and sd.maxvalue = 'ACTIVE')"
                    + " order by extensionnum");
      try {
         if (rs1.next()) { // Only the first active extension is used
            int ext = rs1.getInt(1);
            attr.iExtendedBy = rs1.getInt(2);
            String extendedByUnit = rs1.getString(3);
            // Only the first character of the FREQUNIT synonym value is kept. With no synonym,
            // iExtendedByUnit keeps its default.
            if (extendedByUnit != null) attr.iExtendedByUnit = extendedByUnit.charAt(0);
            MResultSet rs2 =
              mo
                .select(
                  "select metername, extendedby"
                          + " from plusapmextmeter"
                          + " where extensionnum = "
                          + ext
                          + "   and pmnum = '"
                          + MDataString.toSQL(attr.iPMNum)
                          + "'"
                          + "   and siteid = '"
                          + MDataString.toSQL(vma.iSiteId)
                          + "'");
            try {
               while (rs2.next()) {
                  String MXMeterName = rs2.getString(1);
                  double MXExtendedBy = rs2.getDouble(2);
                  // The map is created only when an extension has meter rows, so iExtMeterMap
                  // stays null otherwise.
                  if (attr.iExtMeterMap == null) attr.iExtMeterMap = new HashMap<>();
                  attr.iExtMeterMap.put(MXMeterName, MXExtendedBy);
               }
            } finally {
               rs2.close();
            }
         }
      } finally {
         rs1.close();
      }
   }

   /**
    * Caches the new date of the earliest forecast of the PM
    */
   private static void buildCache_PMForecast(MO mo, VMStatus vms, VMAsset vma, VMAssetAttr attr)
     throws MException {
      MResultSet rs1 =
        mo
          .select(
            "select newdate "
                    + " from pmforecast where pmnum = '"
                    + MDataString.toSQL(attr.iPMNum)
                    + "'"
                    + VXMT.ctrl(vma.iTenantId)
                    + "   and siteid = '"
                    + MDataString.toSQL(vma.iSiteId)
                    + "'"
                    + " order by forecastdate asc");
      try {
         if (rs1.next()) { // Only the earliest forecast is used
            attr.iPMForecastNewDate = rs1.getDate(1);
         }
      } finally {
         rs1.close();
      }
   }

   @SuppressWarnings({ "SqlDialectInspection", "SqlNoDataSourceInspection" })
   private static void initialize_TSX(MO mo, VMAsset vma) throws MException {
      StringBuilder sql;
      boolean isOptTSX = V8XOptions.isOpt(mo, "TSX");
      if (!isOptTSX) return;

      // Create TSX entries for all the new meters from the AV cache
      for (String AK : vma.iAttrMap.keySet()) {
         try {
            // Keys containing "~" belong to PMs; only bare asset meter names get a time-since row.
            if (AK.contains("~")) continue;
            sql = new StringBuilder();
            sql.append("select 1 ");
            sql.append("from plusaassettimesince ");
            sql.append("where ");
            sql.append("assetnum = '" + MDataString.toSQL(vma.iAssetNum) + "' ");
            sql.append("and siteid = '" + MDataString.toSQL(vma.iSiteId) + "' ");
            sql.append("and metername = '" + MDataString.toSQL(AK) + "' ");
            long id = mo.queryLong(sql.toString());
            // A row already exists for this meter, so none is inserted.
            if (id > 0) continue;

            MDataSet ds1 = new MDataSet(mo, "PLUSAAssetTimeSince");
            ds1.set("AssetNum", vma.iAssetNum);
            ds1.set("AssetId", vma.iAssetId);
            ds1.set("MeterName", AK);
            ds1.set("SinceLastRepair", (long)0);
            ds1.set("SinceLastOverhaul", (long)0);
            ds1.set("SinceLastInspect", (long)0);
            ds1.set("SinceLastInspect2", (long)0);
            ds1.set("SinceInstall", (long)0);
            ds1.set("LifeToDate", (long)0);
            ds1.set("SiteId", vma.iSiteId);
            ds1.set("OrgId", vma.iOrgId);
            ds1.set("TenantId", vma.iTenantId);

            ds1.insert$();
            // Committing each insert on its own means a failure on a later meter does not undo the
            // rows already added.
            mo.commit$();
         } catch (Exception mxe) {
            // Errors are logged, and the remaining meters are still processed.
            v8Logger.error(mxe);
         }
      }
   }

   public static VMEvent parseExp(String s1) throws MException {
      // Lowercasing makes the prefix checks and the "and" and "or" tests in parseWords
      // case-insensitive.
      s1 = s1.toLowerCase().trim();
      VMEvent vme = new VMEvent();
      for (String s2 : s1.split(",")) {
         // The substring offsets 9, 11 and 12 are the lengths of "alert at ", "warning at " and
         // "deadline at ". Splitting on "," matches the ", " separator written by buildexp.
         if (s2.contains("alert at ")) parseWords(vme, 0, s2.trim().substring(9));
         else if (s2.contains("warning at ")) parseWords(vme, 1, s2.trim().substring(11));
         else if (s2.contains("deadline at ")) parseWords(vme, 2, s2.trim().substring(12));
      }
      return vme;
   }

   private static void parseWords(VMEvent vme, int i, String s1) {
      vme.iExp[i] = "";
      // Splits on spaces that are not inside braces, so a braced unit holding spaces stays one
      // word. "5.0 {days} and 10.0 {miles}" gives 5.0, {days}, and, 10.0, {miles}.
      vme.iWords[i] = s1.split(" (?=[^\\}]*(?:\\{|$))");
      for (int j = 0; j < vme.iWords[i].length; j++) {
         String s2 = vme.iWords[i][j];
         s2 = s2.replaceAll("[{}]", "");
         vme.iWords[i][j] = s2;
      }

      for (int j = 0; j < vme.iWords[i].length; j++) {
         String s2 = vme.iWords[i][j];
         if (s2.equals("and") || s2.equals("or")) {
            vme.iExp[i] += " " + s2 + " ";
         } else {
            // Each value becomes E plus its word index, and j++ skips its unit. The example gives
            // iExp "E0 and E3", and those indices point back into iWords.
            vme.iExp[i] += "E" + (j++);
         }
      }
   }

   /**
    * A trailing S is dropped, so "DAYS" and "DAY" both match. Only a whole unit of iDateUnits
    * counts as date based, so a meter name that is a part of one, e.g. "H", does not.
    */
   public static boolean isDateBased(String u) {
      u = u.toUpperCase().endsWith("S") ? u.toUpperCase().substring(0, u.length() - 1) : u;
      return ("|" + iDateUnits + "|").contains("|" + u + "|");
   }
}
