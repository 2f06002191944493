/*
 * Caches meter deferral values of open work orders, keyed by asset, tenant, site, PMU id and meter
 * name, and updates due figures for the deferral of an open SEI work order. The constructor builds
 * a select template whose $$1 placeholder gets a date. loadMap uses it to rebuild the whole map,
 * and loadDeferral uses it to add one deferral by id; reload and sync reach these through the map
 * held by a VMStatus. Each row passes through add, which looks up the PMU id and, for a status
 * other than Active, adds summed extension values before addDeferral stores it.
 * openSEIWODeferralExists queries one work order, queues plusalfevent updates through
 * V8ServiceWriter and reports whether its deferral is still running.
 */
package vrex;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8ServiceWriter;

import vxmt.VXMT;

public class VMDeferralMap
      extends MLogic
{
   private static final Logger v8Logger =
         LogManager.getLogger(VMDeferralMap.class);

   /**
    * Created only by loadMap, so load or reload must run before getDeferral or sync; loadDeferral
    * adds entries to, or replaces entries in, the existing map.
    */
   private HashMap<String, VMDeferral> iDeferralMap;

   //select the work orders and deferrals that have clock/meter deferrals
   private String iVMDeferralMapSelect;

   public VMDeferralMap(MO pMO)
         throws MException
   {
      super(pMO);

      // When VXMT.MTMode() is true, the select adds wo.tenantid as column 9 and tenant conditions
      // on each join, so readers must check the same flag before reading column 9.
      boolean mt = VXMT.MTMode();

      // Selects work orders that have a target start date and whose WOSTATUS maxvalue is not CAN,
      // CLOSE or COMP. They are joined to deferrals whose PLUSADEFSTAT maxvalue is ACTIVE or
      // SUPERSEDED and whose extdate is on or after the date put in for $$1. Columns are read by
      // position, so their order must not change.
      iVMDeferralMapSelect =
            new StringBuilder("select wo.workorderid, wo.assetnum, wo.siteid,").
                  append(      "\t      def.plusadefid, def.metername, def.meterdefvalue, wo.schedfinish, def.status").
                  append(mt ? ", wo.tenantid" : "").
                  append(      "  from workorder wo, plusadef def").
                  append(      " where wo.targstartdate is not null").
                  append(      "   and wo.status not in").
                  append(      "         (select sd1.value").
                  append(      "            from synonymdomain sd1").
                  append(      "           where sd1.domainid = 'WOSTATUS'").
                  append(mt ? " and sd1.tenantid = wo.tenantid" : "").
                  append(      "             and sd1.maxvalue in ('CAN', 'CLOSE', 'COMP'))").
                  append(      "   and def.wonum = wo.wonum").
                  append(mt ? " and def.tenantid = wo.tenantid" : "").
                  append(      "   and def.siteid = wo.siteid").
                  append(      "   and def.status in").
                  append(      "         (select sd2.value").
                  append(      "            from synonymdomain sd2").
                  append(      "           where sd2.domainid = 'PLUSADEFSTAT'").
                  append(mt ? " and sd2.tenantid = wo.tenantid" : "").
                  append(      "             and sd2.maxvalue in ('ACTIVE', 'SUPERSEDED'))").
                  append(      "   and def.extdate >= $$1").
                  toString();
   }

   /**
    * Holds the deferred count and, in iExt, the work order's schedfinish time in milliseconds, as
    * addDeferral sets them.
    */
   public class VMDeferral
   {
      double iDeferralValue;
      long iExt;
   }

   /** 
    * Load map
    */
   public void load(long vi)
         throws MException
   {
      v8Logger.info("Loading Deferral Map");

      loadMap(vi);
   }

   /** 
    * Load the deferral map with active and superseded deferrals
    */
   private void loadMap(long vi)
         throws MException
   {
      // A fresh map replaces the old one, so deferrals no longer returned by the query drop out.
      iDeferralMap = new HashMap<String, VMDeferral>();
      // vi is turned into a database date expression by MDate.dbToDate and becomes the lower bound
      // on extdate.
      String sql = iVMDeferralMapSelect.replace("$$1", MDate.dbToDate(mo(), vi));

      MResultSet rs = mo().select(sql);
      boolean mt = VXMT.MTMode();

      try
      {
         while (rs.next())
         {
            // Column 9 exists only in tenant mode; otherwise 0 goes into the key as the tenant id.
            add(rs.getLong(1), rs.getString(2), mt ? rs.getInt(9) : 0, rs.getString(3),
                  rs.getLong(4), rs.getString(5), rs.getDouble(6), rs.getDate(7),
                  rs.getString(8));
         }
      }
      finally
      {
         // Closed in finally so a failing add still releases the result set.
         rs.close();
      }
   }

   private void loadDeferral(long id, long vi)
         throws MException
   {
      String sql = iVMDeferralMapSelect.replace("$$1", MDate.dbToDate(mo(), vi));

      // The id filter can be appended because the template ends with its last where condition;
      // only the first matching row is added, overwriting any entry with the same key.
      MResultSet rs = mo().select(new StringBuilder(sql).append(" and def.PLUSADEFId = ").append(id).toString());
      boolean mt = VXMT.MTMode();

      try
      {
         if (rs.next())
         {
            add(rs.getLong(1), rs.getString(2), mt ? rs.getInt(9) : 0, rs.getString(3),
                  rs.getLong(4), rs.getString(5), rs.getDouble(6), rs.getDate(7),
                  rs.getString(8));
         }
      }
      finally
      {
         rs.close();
      }
   }

   /** 
    * Add deferral to map
    */
   private void add(long pWorkOrderId, String pAssetNum, int pTenantId,
         String pSiteId, long defId, String meterName, double value, Date date, String status)
         throws MException
   {
      // Finds the PMU id of the plusalfevent for this work order whose asset matches the row's
      // asset number and site.
      long PMUId = mo().queryLong(
            new StringBuilder("select e.pmuid").
                  append("  from plusalfevent e, asset a").
                  append(" where e.workorderid = ").append(pWorkOrderId).
                  append("   and e.assetid = a.assetid").
                  append("   and a.assetnum = '").append(MDataString.toSQL(pAssetNum)).append("'").
                  append("   and a.siteid = '").append(MDataString.toSQL(pSiteId)).append("'").toString());

      // A PMU id of 0 drops the row, so that deferral never reaches the map.
      if (PMUId == 0) {
        return;
      }
      // The raw status is compared to Active ignoring case; every other status the select returns
      // takes the branch that adds extensions.
      if (status.equalsIgnoreCase("Active"))
      {
        addDeferral(pAssetNum, pTenantId, pSiteId, PMUId, meterName, value, date);
      }
      else
      {
        // Sums the extension values for the same deferral and meter whose status maps to ACTIVE or
        // SUPERSEDED; a base value of 500 with extensions of 100 and 50 stores 650.
        double ext =
            mo().
              queryDouble(
                          new StringBuilder("select sum(e.meterdefvalue)").
                            append("  from plusadefext e").
                            append(" where e.plusadefid = ").append(defId).
                            append("   and e.metername = '").append(MDataString.toSQL(meterName)).append("'").
                            append("   and e.status in").
                            append("         (select sd.value").
                            append("            from synonymdomain sd").
                            append("           where sd.domainid = 'PLUSADEFSTAT'").
                            append("             and sd.maxvalue in ('ACTIVE', 'SUPERSEDED'))").toString());
        
        addDeferral(pAssetNum, pTenantId, pSiteId, PMUId, meterName, value + ext, date);
      }
   }

   private void addDeferral(String pAssetNum, int pTenantId,
       String pSiteId, long PMUId, String meterName, double value, Date date) throws MException
   {
     VMDeferral vmd = new VMDeferral();
     vmd.iDeferralValue = value;
     vmd.iExt = date.getTime();

     // The key is asset number, tenant id, site, PMU id and meter name joined by '~', such as
     // A1~0~S1~42~HOURS; getDeferral must build exactly the same string.
     String key = new StringBuilder(String.valueOf(pAssetNum)).append("~").append(pTenantId).append("~").append(pSiteId).append("~").append(PMUId).append("~").append(meterName).toString();
     // A later row with the same key overwrites the earlier one.
     iDeferralMap.put(key, vmd);  
   }

   /** 
    * Get PMU deferral from map
    */
   public VMDeferral getDeferral(VMAsset pVMA, long PMUId, String meterName)
   {
      // Returns null when no deferral is stored for this combination.
      String key = new StringBuilder(String.valueOf(pVMA.iAssetNum)).append("~").append(pVMA.iTenantId).append("~").append(pVMA.iSiteId).append("~").append(PMUId).append("~").append(meterName).toString();

      return iDeferralMap.get(key);
   }

   /** 
    * Get open SEI WO for asset/site and build id
    */
   public static String openSEIWO(MO pMO, VMAsset pVMA, String pBuildId)
         throws MException
   {
      // Returns the number of a work order on the asset and site whose plusareferenceid equals the
      // build id and whose WOSTATUS maxvalue is not CAN, CLOSE or COMP.
      return pMO.queryString(
                  new StringBuilder("select wo.wonum").
                        append("  from workorder wo").
                        append(" where wo.assetnum = '").append(MDataString.toSQL(pVMA.iAssetNum)).append("'").
                        append(VXMT.ctrl("wo", pVMA.iTenantId)).
                        append("   and wo.siteid = '").append(MDataString.toSQL(pVMA.iSiteId)).append("'").
                        append("   and wo.plusareferenceid = '").append(MDataString.toSQL(pBuildId)).append("'").
                        append("   and wo.status not in").
                        append("         (select sd.value from synonymdomain sd").
                        append("           where sd.domainid = 'WOSTATUS'").
                        append(VXMT.ctrlIS("sd", pVMA.iTenantId)).
                        append("             and sd.maxvalue in ('CAN', 'CLOSE', 'COMP'))").toString());
   }

   /** 
    * Updates the events of the open SEI WO for its deferral and tests whether the deferral is still running
    * @return true if the open SEI WO has a calendar and/or meter deferral that has not expired, false if not
    */
   public static boolean openSEIWODeferralExists(MO pMO, VMStatus vms, VMAsset pVMA, String pSEIWONum, long vi) throws MException
   {
      // Each kind of deferral is tracked separately as present and expired; the final test
      // combines them.
      boolean hasCalendarDeferral = false;
      boolean hasMeterDeferral = false;

      boolean isCalendarDeferralExpired = false;
      boolean isMeterDeferralExpired = false;

      boolean mt = VXMT.MTMode();
      // Uses the same filters as the map template, narrowed to one work order number and site. It
      // adds the duration, the report date, the target start, the status's PLUSADEFSTAT maxvalue
      // as column 7 and the deferral id.
      String deferralSelect =
            new StringBuilder("select wo.workorderid, def.duration, def.metername, def.meterdefvalue,")
                .append(" wo.reportdate, wo.targstartdate,").
                  append(" (select maxvalue from synonymdomain where domainid='PLUSADEFSTAT' and value=def.status").
                  append(mt ? " and tenantid = def.tenantid" : "").
                  append("), def.plusadefid").
                  append(mt ? ", wo.tenantid" : "").
                  append("  from workorder wo, plusadef def").
                  append(" where wo.targstartdate is not null").
                  append("   and wo.status not in").
                  append("         (select sd1.value").
                  append("            from synonymdomain sd1").
                  append("           where sd1.domainid = 'WOSTATUS'").
                  append(mt ? " and sd1.tenantid = wo.tenantid" : "").
                  append("             and sd1.maxvalue in ('CAN', 'CLOSE', 'COMP'))").
                  append("   and def.wonum = wo.wonum").
                  append(mt ? " and def.tenantid = wo.tenantid" : "").
                  append("   and def.siteid = wo.siteid").
                  append("   and def.status in").
                  append("         (select sd2.value").
                  append("            from synonymdomain sd2").
                  append("           where sd2.domainid = 'PLUSADEFSTAT'").
                  append(mt ? " and sd2.tenantid = wo.tenantid" : "").
                  append("             and sd2.maxvalue in ('ACTIVE', 'SUPERSEDED'))").
                  append(" and wo.wonum = '").append(MDataString.toSQL(pSEIWONum)).append("'").
                  append(VXMT.ctrl("def", pVMA.iTenantId)).
                  append("   and wo.siteid = '").append(MDataString.toSQL(pVMA.iSiteId)).append("'").
                  toString();
            
      MResultSet rs = pMO.select(deferralSelect);

      try
      {
        // Only the first deferral row is examined; with no row all flags stay false and the method
        // returns false.
        if (rs.next())
        {
           long workOrderId = rs.getLong(1);
           int  duration = rs.getInt(2);
           String meterName = rs.getString(3);
           double meterDefValue = rs.getDouble(4);
           Date reportDate = rs.getDate(5);
           Date targStartDate = rs.getDate(6);
           String defStatus = rs.getString(7);
           long defId = rs.getLong(8);
           Date now = new Date(vi);
           // ddc records vi as the time the due figures were calculated.
           String ddc = MDate.dbToDate(pMO, now);

           // A positive duration marks a calendar deferral, with the target start date as its end.
           if (duration > 0) //Calendar deferral
           {
              hasCalendarDeferral = true;
              // Milliseconds left until the target start; zero or less means the calendar deferral
              // has expired.
              long rem =  targStartDate.getTime() - vi;
              if (rem <= 0) {
                isCalendarDeferralExpired = true;
              }

              // Converts milliseconds to fractional days: 129,600,000 ms gives 1.5, and that text
              // goes straight into the update.
              String remdays = rem / (1000.0 * 60.0 * 60.0 * 24) + "";
              String cdd = MDate.dbToDate(pMO, targStartDate);

              // Queues an update of the calendar event row, the one with no meterid, setting days
              // left and due date and clearing both count fields.
              V8ServiceWriter.add(pMO,
                            new StringBuilder("update plusalfevent set v8update=1, ").
                               append("  p_left = ").append(remdays).append(",").
                               append("  p_duecount = null,").
                               append("  p_enditemduecount = null,").
                               append("  calcduedate = ").append(cdd).append(",").
                               append("  dateduecalc = ").append(ddc).
                               append(" where workorderid = ").append(workOrderId).
                               append("   and meterid is null").
                               append("   and siteid = '").append(MDataString.toSQL(pVMA.iSiteId)).append("'").
                               append("   and inactivedate is null").
                               append(VXMT.ctrl(pVMA.iTenantId)).toString());
           }
           // A meter name marks a meter deferral; one row can carry both a calendar and a meter
           // deferral.
           if (meterName != null)
           {
              // Column 7 holds the maxvalue, so this matches every SUPERSEDED-class status value.
              if (defStatus.equals("SUPERSEDED"))
              {
                 // In tenant mode the sums are grouped by tenant and only the first group's sum is
                 // read.
                 String deferralExtSelect =
                       new StringBuilder("select sum(defext.meterdefvalue)").
                             append(mt ? ", defext.tenantid" : "").
                             append("  from plusadefext defext").
                             append(" where defext.plusadefid = ").append(defId).
                             append("   and defext.status in").
                             append("         (select sd2.value").
                             append("            from synonymdomain sd2").
                             append("           where sd2.domainid = 'PLUSADEFSTAT'").
                             append(mt ? " and sd2.tenantid = defext.tenantid" : "").
                             append("             and sd2.maxvalue in ('ACTIVE', 'SUPERSEDED'))").
                             append(mt ? " group by defext.tenantid" : "").toString();
                 MResultSet rs2 = pMO.select(deferralExtSelect);

                 try
                 {
                    if (rs2.next())
                    {
                       double defExtMeterValue = rs2.getDouble(1);
                       meterDefValue = meterDefValue + defExtMeterValue;
                    }
                 }
                 finally
                 {
                    rs2.close();
                 }
              }
              hasMeterDeferral = true;
              // Meter counts at the work order's report date and at vi.
              double activeCount = VFAVSum.calc(pMO, vms, pVMA, meterName, reportDate.getTime());
              double currentCount = VFAVSum.calc(pMO, vms, pVMA, meterName, vi);

              // The due count is the count at the report date plus the deferred value. With 1,000
              // at report, 200 deferred and 1,150 now, the due count is 1,200 with 50 left; zero
              // or less left means expired.
              double dueCount = activeCount + meterDefValue;
              double rem = dueCount - currentCount;

              if (rem <= 0)
              {
                 isMeterDeferralExpired = true;
              }
              // The end item asset feeds both the end item due count and the date estimate.
              VMEIAsset vmeia = pVMA.getEndItemAsset(pMO, vms.iVMCache, vi, true, false); 
              String eidc = eidc(pMO, meterName, rem, vmeia);

              // vi is passed as both the latest reading date and the rate time.
              Date estDate = est(pMO, vms, meterName, currentCount, rem, pVMA, vmeia, vi, vi);
              String est = MDate.dbToDate(pMO, estDate);
            
              // Queues an update of this meter's event row, with the meter found by name, setting
              // remaining count, due counts and estimated due date.
              V8ServiceWriter.add(pMO,
                           new StringBuilder("update plusalfevent set v8update=1, ").
                              append("  p_left = ").append(rem).append(",").
                              append("  p_duecount = ").append(dueCount).append(",").
                              append("  p_enditemduecount = ").append(eidc).append(",").
                              append("  calcduedate = ").append(est).append(",").
                              append("  dateduecalc = ").append(ddc).
                              append(" where workorderid = ").append(workOrderId).
                              append("   and meterid = (select meterid from meter where metername='").append(MDataString.toSQL(meterName)).append("')").
                              append("   and siteid = '").append(MDataString.toSQL(pVMA.iSiteId)).append("'").
                              append("   and inactivedate is null").
                              append(VXMT.ctrl(pVMA.iTenantId)).toString());
           }
        }
      }
      finally
      {
         rs.close();
      }

      // True only when at least one kind of deferral exists and every kind present is unexpired.
      if ((hasCalendarDeferral && !hasMeterDeferral && isCalendarDeferralExpired == false) ||
          (hasMeterDeferral && !hasCalendarDeferral && isMeterDeferralExpired == false) ||
          (hasCalendarDeferral && hasMeterDeferral && !isCalendarDeferralExpired && !isMeterDeferralExpired))
      {
         return true;
      }
      return false;

   }

   /** 
    * Estimate the date on which the remaining count is used up at the asset's average rate
    */

   private static Date est(MO mo, VMStatus vms, String meterName, double currentCount,
         double rem, VMAsset vma, VMEIAsset vmeia, long latestReadingDate, long vi)
         throws MException
   {

      // The 9999-12-31 date stands in whenever no usable estimate exists.
      Date dbMaxDate = dbMaxDate(mo);
      if (latestReadingDate == 0)
         return dbMaxDate;

      Date baseDate = new Date(latestReadingDate);

      // A null asset gives a rate of 0 and so the max date.
      double rate = vma == null ? 0.0 : vma.getAverageRate(mo, vms.iVMCache, meterName, vi);
      if (rate == 0.0)
         return dbMaxDate;

      // rem / rate is added as days. For example, 50 left at 5 per day gives 10 days after the
      // base date; beyond 3,650,000 days the max date is used.
      double days = rem / rate;
      if (days > 10000.0 * 365.0)
         return dbMaxDate;

      Date estDate = MDate.add(baseDate, 'D', days);

      Calendar c = Calendar.getInstance();
      c.setTime(estDate);
      // The day cap still allows years past 9999 (about 10,000 years from now), so the year is
      // checked too.
      if (c.get(Calendar.YEAR) > 9999)
         return dbMaxDate;

      return estDate;
   }

   private static Date dbMaxDate(MO mo)
         throws MException
   {
      // Builds 31 December 9999 in the default time zone, the upper bound used for estimates.
      Calendar c = Calendar.getInstance();
      // Time fields are zeroed but milliseconds keep the current value.
      c.set(9999, Calendar.DECEMBER, 31, 0, 0, 0);
      return new Date(c.getTimeInMillis());
   }

   private static String eidc(MO mo, String meterName, double rem, VMEIAsset vmeia)
         throws MException
   {
      // Returns the text null so the update sets p_enditemduecount to SQL null.
      if (vmeia == null)
      {
         return "null";
      }

      VMAssetAttr eiattr = vmeia.iAttrMap.get(meterName);
      // A Java null is appended by StringBuilder as null too, so the update again gets SQL null.
      if (eiattr == null)
         return null;

      // The end item's calculated value plus the remaining count; 3,000 plus 50 gives 3050.0.
      double eidc = eiattr.iCalcResult + rem;

      return new StringBuilder().append(eidc).toString();
   }

   /** 
    * Sync deferral map
    */
   public static void sync(MO pMO, VMStatus vms, long id, long vi)
         throws MException
   {
      // Adds or refreshes the single deferral with this id in the map held by vms.
      vms.iVMDeferralMap.loadDeferral(id, vi);
   }

   /** 
    * Reload deferral map
    */
   public static void reload(MO pMO, VMStatus vms, long vi)
         throws MException
   {
      // Rebuilds the map held by vms from scratch.
      vms.iVMDeferralMap.loadMap(vi);
   }

}
