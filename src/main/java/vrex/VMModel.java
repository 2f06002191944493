/*
 * Builds an in-memory picture of one model's build structure and its configuration rules from
 * database rows, then evaluates those rules against a configuration context. loadModel walks the
 * build rows from the exploded top down by indenture into iVIEM and iPositionMap. When the SRC
 * option is set, it also creates one child VMModel per active system configuration and loads the
 * active capabilities. loadAppleRules turns each active rule into an edge of iVIEA, keyed by typed
 * node names. The static eval, VIEV, VIES and VIEX methods read that graph from the model found
 * through the context's model id and decide pass or fail. System models share the parent's
 * position map, so the parent must be loaded first.
 */
package vrex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import mlib.MBoolean;
import mlib.MException;
import mlib.MInteger;
import mlib.MLogic;
import mlib.MO;
import mlib.MResultSet;
import mlib.MString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import v8.V8XOptions;

import vre.VIE;
import vre.VIN;
import vre.VIX;

import vxmt.VXMT;

/**
 * VR Model represents a loaded Structure/System structure in memory.
 */
public class VMModel extends MLogic 
      { 
                 public  VMMCat                   iVMMCat;
                 public  long                     iModelId;
                 public  long                     iSystemId;
                 public  String                   iModelName;
                 public  String                   iLCNStructure;
                 public  String                   iTopLCN;
                 public  String                   iALC;
                 public  boolean                  iIsInstallable;
                 public  String                   iLabelSystem;
                 public  boolean                  iValidateMR;
                 public  boolean                  iValidateTR;
                 public  boolean                  iValidateWB;
                 public  String                   iItemSetId;

                 /**
                  * Filled from the tenantid column only in multi-tenant mode, otherwise 0; system
                  * models copy it from their parent.
                  */
                 public  int                      iTenantId;

                 /**
                  * Build hierarchy graph whose node keys are build ids written as decimal strings;
                  * each child is added after its parent node.
                  */
                 public  VIE                      iVIEM;
                 /**
                  * Rule graph filled by loadAppleRules, with source nodes such as "B$10" and
                  * target nodes such as "V$20$3" that carry the rule revision.
                  */
                 public  VIE                      iVIEA;
                 /**
                  * Keyed by build id string. A system model holds the same map object as its
                  * parent model, not a copy.
                  */
                 public  HashMap<String,VMModelPosition>   iPositionMap;
                 /**
                  * Holds only rules that passed isRuleActive, keyed by apple id; eval looks rules
                  * up here.
                  */
                 public  HashMap<Long,VMAppleRule> iAppleRuleMap;
                 /**
                  * Keyed by "source->target" node names; a later rule with the same key overwrites
                  * an earlier one, and rows arrive in apple id order.
                  */
                 public  HashMap<String,VMAppleRule> iAppleRuleImpMap;
                 /**
                  * Created only when the SRC option is set, so it stays null otherwise.
                  */
                 public  HashMap<Long,VMModel>    iSystemMap;
                 public  HashMap<String,VMCapability>        iCapabilityMap;

                 public  VMModelCSL               iVMModelCSL;
                 public  VMPathMap                iVMPathMap;

  private static final Logger v8Logger = LogManager.getLogger(VMModel.class);

  /**
   * Running counter used by inc; it is not reset per level, so every position in one load gets a
   * distinct trailing group.
   */
  private                 int                      iBDISeq;
  /**
   * Sequence of the most recently numbered position, four characters per indenture level.
   */
  private                 String                   iBDISeqChars;

  //***********************************************************************
  //***********************************************************************
  public VMModel(MO pMO, VMMCat pVMMCat, long pModelId, long pSystemId)
    throws MException
    {
    super(pMO);
    iVMMCat = pVMMCat;
    iModelId = pModelId;
    iSystemId = pSystemId;
    }

  //***********************************************************************
  //***********************************************************************
  public void loadModel(String pModelName)
    throws MException
    {
    // Each call starts from an empty graph and map, so reloading does not keep old positions.
    iVIEM = new VIE();
    iPositionMap = new HashMap<String,VMModelPosition>();

    // In multi-tenant mode the first query gains a tenantid column, read as ss[8].
    boolean MTMode = VXMT.MTMode();
    iModelName           = pModelName;
    v8Logger.info("Started Mapping Model \""+pModelName+"\"");

    try
      {
      // Reads the first row of the model joined to its exploded top build (indicator 'E'); later
      // code depends on this column order.
      String[] ss = mo().query(
          "select m.lcnstructure, b.lcn, b.alc, m.installable, m.labelsystem, "+
          "      m.mel, m.validatetr, m.itemsetid"+
          (MTMode?", m.tenantid":"")+
          "  from plusacmmodel m, plusacmbuild b"+
          " where m.plusacmmodelid = "+iModelId+
          "   and b.modelid = m.plusacmmodelid"+
          "   and b.indicator = 'E'");
      iLCNStructure        = ss[0];
      iTopLCN              = ss[1];
      iALC                 = ss[2];
      // Integer flags count as true only when they equal 1.
      iIsInstallable       = MInteger.value(ss[3])==1;
      iLabelSystem         = ss[4];
      // iValidateMR and iValidateWB start false and are switched on only by the MEL and W&B option
      // checks below.
      iValidateMR          = false;
      iValidateTR          = MInteger.value(ss[6])==1;
      iValidateWB          = false;
      iItemSetId           = ss[7];
      iTenantId            = MTMode?MInteger.value(ss[8]):0;
      iVMModelCSL          = new VMModelCSL(mo());
      iVMPathMap           = null;
      // Resetting the counter makes the top position receive "0001" on every load.
      iBDISeq              = 0;
      iBDISeqChars         = "";

      if (V8XOptions.isOpt(mo(), "MEL"))
        {
        iValidateMR        = MInteger.value(ss[5])==1;
        }

      //Always verify if W&B is part of maximo
      if (V8XOptions.isOpt(mo(), "W&B"))
        {
        // The weight and balance flag comes from a separate query and reuses the ss array.
        ss = mo().query("select plusmisweibal "+
          " from plusacmmodel where plusacmmodelid = "+iModelId);
        iValidateWB = MInteger.value(ss[0])==1;
        }
      
      //Getting Exploded top
      ss = mo().query(
          "select plusacmbuildid, builditemid, lcn, alc, indicator, position, label "+
          " from plusacmbuild where modelid = "+iModelId+
          "   and indicator = 'E'"+
          " order by lcn");
      // With no exploded top row, the method returns with an empty position map and no systems or
      // capabilities; the finally block still logs.
      if ((ss==null) || (ss[0]==null))
        {
        return;
        }

      long p = Long.parseLong(ss[0]);
      long biid = Long.parseLong(ss[1]);

      // The top build becomes a root node with no link, before any children are attached to it.
      iVIEM.add(p+"");
      // The top is level 1 and is never non-serialized or SQP. It has zero quantities, and BDI
      // checks are not skipped.
      loadPositionMap(p, biid, 1, ss[2], ss[3], ss[4], ss[5], ss[6], false, false, 0, 0, false);
      if (V8XOptions.isOpt(mo(), "SRC"))
        {
        //systems are only loaded when the SRC option is set
        iSystemMap = new HashMap<Long,VMModel>();
        // Keeps configurations of this top build whose status and type map to ACTIVE and SYSTEM in
        // the synonym domains, and that have at least one system build row.
        MResultSet rs1 = mo().select(
          "select c.plusacmconfigid, c.variation "+
          " from plusacmconfig c where c.buildid = "+p+
          "   and c.status in"+ 
          "         (select sd1.value"+
          "            from synonymdomain sd1"+
          "           where sd1.domainid = 'PLUSACMCONFSTATUS'"+
          "             and sd1.maxvalue = 'ACTIVE')"+
          "   and c.type in"+
          "         (select sd2.value"+
          "            from synonymdomain sd2"+
          "           where sd2.domainid = 'PLUSACONFIGTYPE'"+
          "             and sd2.maxvalue = 'SYSTEM')"+
          "   and exists ("+
          "         select b.plusacmsysbuildid"+
          "           from plusacmsysbuild b"+
          "          where b.configid = c.plusacmconfigid)"+
          " order by c.plusacmconfigid");
        while (rs1.next())
          {
          long                 id  = rs1.getLong(1);
          // A system model keeps the parent's model id but takes the configuration id as its
          // system id, which loadSysPositionMap uses as configid.
          VMModel                  sys = new VMModel(mo(), iVMMCat, iModelId, id);
          iSystemMap.put(id, sys);
          String               systemName = rs1.getString(2);
          // loadSystem copies iPositionMap and other fields from this model, so it must run after
          // loadPositionMap has filled them.
          sys.loadSystem(p, this, systemName);
          }
        rs1.close();
        // Capabilities are matched by model name, with single quotes doubled inside the literal,
        // and are limited to active status.
        iCapabilityMap = new HashMap<String,VMCapability>();
        rs1 = mo().select(
          "select plusacmcapabilityid, name, type, revisionnum, "+
          "       reference, csl, trorgid, trsiteid"+
          (MTMode?", tenantid":"")+
          "  from plusacmcapability"+
          " where model = '"+(iModelName==null?null:iModelName.replace("'", "''"))+"'"+
          "   and status in"+
          "         (select sd.value"+
          "            from synonymdomain sd"+
          "           where sd.domainid = 'PLUSACMCAPSTAT'"+
          "             and sd.maxvalue = 'ACTIVE')"+
          " order by plusacmcapabilityid");
        while (rs1.next()) VMCapability.create(iCapabilityMap, rs1);
        rs1.close();
        // Cross-referencing runs only after every active capability row has been added to the map.
        VMCapability.xreference(mo(), p, iModelName, iCapabilityMap);
        }
      }
    finally
      {
      // Runs on normal end, on the early return and when a query throws.
      v8Logger.info("Finished Mapping Model \""+pModelName+"\"");
      }
    }

  //******************************************************************
  private void loadPositionMap(long p, long biid, int lvl, String lcn, String alc, String ind, String pos, String label, boolean non, boolean sqp, int min, int max, boolean skipBDIChecks)
    throws MException
    {
    // Looks up the build item's name for the position record.
    String name = mo().queryString(
      "select name from plusacmbuilditem "+
      "where plusacmbuilditemid = "+biid);

    // inc is called in depth-first pre-order, so each position's sequence extends its parent's
    // prefix.
    VMModelPosition vmp = new VMModelPosition(biid, name, label,
      lcn, alc, ind, pos, non, sqp, min, max, inc(lvl), skipBDIChecks);
    iPositionMap.put(p+"", vmp);

    // With the SQP option, column 12 (SerializedQty) is added and read; otherwise csqp is false.
    boolean isSQP = V8XOptions.isOpt(mo(), "SQP");
    // Children are the rows one indenture deeper whose lcn starts with this lcn, ordered by lcn so
    // recursion follows LCN order.
    MResultSet rs1 = mo().select(
      "select plusacmbuildid, builditemid, lcn, alc, indicator, position, label, "+
      "       nonserialized, minqty, maxqty, skipbdichecks"+
      (isSQP?", SerializedQty":"")+
      "  from plusacmbuild"+
      " where modelid = "+iModelId+
      "   and indenture = "+(lvl+1)+
      "   and lcn like '"+lcn+"%'"+
      " order by lcn");
    while (rs1.next())
      {
      long     c    = rs1.getLong(1);
      long     cbiid= rs1.getLong(2);
      String   clcn           = rs1.getString(3);
      String   calc           = rs1.getString(4);
      String   cind           = rs1.getString(5);
      String   cpos           = rs1.getString(6);
      String   clabel         = rs1.getString(7);
      // Integer database flags are turned into booleans through MBoolean.value.
      boolean  cnon           = MBoolean.value(rs1.getInt(8));
      int      cmin           = rs1.getInt(9);
      int      cmax           = rs1.getInt(10);
      boolean  cskipBDIChecks = MBoolean.value(rs1.getInt(11));
      boolean  csqp           = isSQP?MBoolean.value(rs1.getInt(12)):false;

      // The child node is linked to p, which was added earlier by the caller or by the top-level
      // add in loadModel.
      iVIEM.add(c+"", p+"", true, 0, 'P');

      // Recursion depth equals indenture depth, and each child's subtree is finished before its
      // next sibling.
      loadPositionMap(c, cbiid, lvl+1, clcn, calc, cind, cpos, clabel, cnon, csqp, cmin, cmax, cskipBDIChecks);
      }
    rs1.close();
    }

  //Builds the hierarchical sequence: 4 zero-padded digits per indenture level
  private String inc(int lvl) 
    {
    // Keeps only the prefix for the levels above lvl. For example, calls for levels 1, 2, 3, then
    // 2 give "0001", "00010002", "000100020003", then "00010004".
    int nhchars = (lvl-1)*4;
    if (iBDISeqChars.length()>nhchars)
      iBDISeqChars = iBDISeqChars.substring(0,nhchars);
    iBDISeqChars += MString.lZeroPad(++iBDISeq, 4);
    return iBDISeqChars;
    }

  //******************************************************************
  public void loadSystem(long p, VMModel vmm, String systemName)
    throws MException
    {
    // A system gets its own build graph, but its positions, names, LCN data, item set and tenant
    // come from the parent model vmm.
    iVIEM = new VIE();
    iPositionMap     = vmm.iPositionMap;
    iModelName       = systemName;
    iLCNStructure    = vmm.iLCNStructure;
    iTopLCN          = vmm.iTopLCN;
    iLabelSystem     = vmm.iLabelSystem;
    iItemSetId       = vmm.iItemSetId;
    iTenantId        = vmm.iTenantId;
    iVMModelCSL      = new VMModelCSL(mo());

    iVIEM.add(p+"");
    // Starts at the parent's exploded top build id and top LCN, at level 1.
    loadSysPositionMap(p, 1, iTopLCN, "00");
    }

  //******************************************************************
  private void loadSysPositionMap(long p, int lvl, String lcn, String alc)
    throws MException
    {
    // Children come from the system build rows of this configuration (indicator 'S'), one
    // indenture deeper and with the parent's LCN as prefix.
    MResultSet rs1 = mo().select(
      "select buildid, lcn, alc "+
      " from plusacmsysbuild"+
      " where configid = "+iSystemId+
      "   and indicator = 'S'"+
      "   and indenture = "+(lvl+1)+
      "   and lcn like '"+lcn+"%'"+
      " order by lcn");
    while (rs1.next())
      {
      long    c    = rs1.getLong(1);
      String  clcn = rs1.getString(2);
      String  calc = rs1.getString(3);

      // Child build ids are linked to their parent the same way loadPositionMap does it, but only
      // the graph is filled.
      iVIEM.add(c+"", p+"", true, 0, 'P');
      loadSysPositionMap(c, lvl+1, clcn, calc);
      }
    rs1.close();
    }

  //******************************************************************
  public void loadAppleRules(long modelId)
    throws MException
    {
    // Each call replaces the rule graph and both rule maps.
    iVIEA            = new VIE();
    iAppleRuleMap    = new HashMap<Long,VMAppleRule>();
    iAppleRuleImpMap = new HashMap<String,VMAppleRule>();

    boolean MTMode = VXMT.MTMode();
    // Selects rules whose ry1 is a build of the given model; the tenantid column appears only in
    // multi-tenant mode.
    MResultSet rs1 = mo().select(
      "select a.plusacmappleid, a.appletype, a.revision, a.rulepositive, "+
      "      a.rx1, a.rx2, a.rx3, a.ry1, a.ry2, a.ry3, a.ry4, a.ry5, "+
      "      a.isexclusive, a.secondaryclause, a.itemsetid"+
      (MTMode?", a.tenantid":"")+
      "  from plusacmapple a, plusacmbuild b"+
      " where b.plusacmbuildid = a.ry1"+
      "   and b.modelid = "+modelId+
      " order by a.plusacmappleid");

    while (rs1.next()) impAppleRule(VMAppleRule.create(rs1));
    rs1.close();
    }

  //******************************************************************
  private void impAppleRule(VMAppleRule r)
    throws MException
    {
    // Maps each rule type to a source node and a target node. For example, X1 with RY1=10, RX1=20
    // and Rev=3 gives "B$10" -> "P$20$3". Unlisted types are ignored.
    if      (r.iType.equals("X1")) imp(r, "B$"+r.iRY1, "P$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("XF")) imp(r, "B$"+r.iRY1, "V$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("XE")) imp(r, "B$"+r.iRY1, "S$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("X4")) imp(r, "L$"+r.iRY1+"$"+r.iRY2, "P$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("X5")) imp(r, "L$"+r.iRY1+"$"+r.iRY2, "V$"+r.iRX1+"$"+r.iRev);

    else if (r.iType.equals("H1")) imp(r, "A$"+r.iRY1+"$"+r.iRY2, "P$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("H2")) imp(r, "A$"+r.iRY1+"$"+r.iRY2, "A$"+r.iRX1+"$"+r.iRX2+"$"+r.iRev);
    else if (r.iType.equals("H3"))
                                   imp(r, "A$"+r.iRY1+"$"+r.iRY2, "A$"+r.iRX1+"$"+r.iRX2+"$"+r.iRX3+"$"+r.iRev);
    else if (r.iType.equals("HO")) imp(r, "A$"+r.iRY1+"$"+r.iRY2, "V$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("HN")) imp(r, "A$"+r.iRY1+"$"+r.iRY2, "S$"+r.iRX1+"$"+r.iRev);

    else if (r.iType.equals("C1")) imp(r, "E$"+r.iRY1+"$"+r.iRY2+"$"+r.iRY3, "P$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("C2")) imp(r, "E$"+r.iRY1+"$"+r.iRY2+"$"+r.iRY3, "V$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("C3")) imp(r, "E$"+r.iRY1+"$"+r.iRY2+"$"+r.iRY3, "S$"+r.iRX1+"$"+r.iRev);

    else if (r.iType.equals("C4")) imp(r, "F$"+r.iRY1+"$"+r.iRY2+"$"+r.iRY3, "P$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("C5")) imp(r, "F$"+r.iRY1+"$"+r.iRY2+"$"+r.iRY3, "V$"+r.iRX1+"$"+r.iRev);
    else if (r.iType.equals("C6")) imp(r, "F$"+r.iRY1+"$"+r.iRY2+"$"+r.iRY3, "S$"+r.iRX1+"$"+r.iRev);
    }

  //******************************************************************
  private void imp(VMAppleRule r, String na, String nb)
    throws MException
    {
    // Inactive rules are left out of both maps and the graph, so eval later reports them as not
    // found.
    if (!isRuleActive(r.iAppleId)) return;
    iAppleRuleMap.put(r.iAppleId, r);
    iAppleRuleImpMap.put(na+"->"+nb,r);
    // The edge carries the rule's positive or negative flag, which the evaluators read back
    // through the rule object.
    iVIEA.update(na, nb, r.iPos, 1, 'V');
    // A secondary clause that looks like a rule id is handled by isRuleActive; any other non-null
    // clause goes to the CSL model.
    if ((r.iSecondaryClause!=null) && (!isRuleId(r.iSecondaryClause))) iVMModelCSL.impI4(r);
    }

  //******************************************************************
  //A rule is inactive when its secondary rule is inactive; configuration
  //based rules also need an active, non-abstract configuration.
  private boolean isRuleActive(long appleId)
    throws MException
    {
    boolean MTMode = VXMT.MTMode();
    // Re-reads the rule from the database so that secondary rules that were not loaded can be
    // checked too.
    String[] row = mo().query(
      "select secondaryclause, appletype, rx1"+(MTMode?", tenantid":"")+
      "  from plusacmapple"+
      " where plusacmappleid = "+appleId);
    // A numeric secondary clause is another rule id, checked recursively; one inactive link makes
    // the whole chain inactive.
    if ((row[0]!=null) && isRuleId(row[0]))
      {
      long id = Long.parseLong(row[0]);
      if (!isRuleActive(id)) return false;
      }
    // Only types whose target is a configuration (V$ node) need the configuration check; all other
    // types are active here.
    if (!(row[1].equals("XF") || row[1].equals("X5") || row[1].equals("HO") || row[1].equals("C2") || row[1].equals("C5")))
      return true;
    // The tenant id is column 3, present only in multi-tenant mode.
    int tenantId = MTMode?Integer.parseInt(row[3]):0;
    // The result is 1 only when the configuration named by rx1 exists, is not abstract, and has a
    // status that maps to ACTIVE.
    long matched = mo().queryLong(
      "select 1 from plusacmconfig c"+
      " where c.plusacmconfigid = "+row[2]+
      "   and c.abstract = 0"+
      "   and c.status in"+
      "         (select sd.value"+
      "            from synonymdomain sd"+
      "           where sd.domainid = 'PLUSACMCONFSTATUS'"+
              VXMT.ctrlIS("sd", tenantId)+
      "             and sd.maxvalue = 'ACTIVE')");
    if (matched==1L)
      return true;
    return false;
    }

  //******************************************************************
  public boolean isRuleId(String s)
    {
    // Numeric and under 16 characters, so Long.parseLong cannot overflow. For example, "12345" is
    // true and "ABC" is false.
    if ((s.length()<16) && (MString.isNumeric(s))) return true;
    return false;
    }

  //***********************************************************************
  //***********************************************************************
  public static boolean eval(VMConfigContext cc, VMModel vmm, VMStatus vms, VXCSL p, 
    long appleId, VMLog log)
    throws MException
    {
    // Fails loudly for ids that were not loaded, including rules skipped as inactive.
    VMAppleRule rule = vmm.iAppleRuleMap.get(appleId);
    if (rule==null) 
      throw new MException("[VMMCat][Eval] Apple Rule '"+appleId+"' not found");
    // Only types with V$ or S$ targets are evaluated; every other type returns false. Exclusive
    // rules are included (iex true).
    if (rule.iType.equals("XF"))
      return VIEV(cc, vmm, vms, p, "B$"+rule.iRY1, true, log);

    if (rule.iType.equals("XE"))
      return VIES(cc, vmm, vms, p, "B$"+rule.iRY1, true, log);

    if (rule.iType.equals("HO"))
      return VIEV(cc, vmm, vms, p, "A$"+rule.iRY1+"$"+rule.iRY2, true, log);

    if (rule.iType.equals("HN"))
      return VIES(cc, vmm, vms, p, "A$"+rule.iRY1+"$"+rule.iRY2, true, log);

    if (rule.iType.equals("C2"))
      return VIEV(cc, vmm, vms, p, "E$"+rule.iRY1+"$"+rule.iRY2+"$"+rule.iRY3, true, log);

    if (rule.iType.equals("C3"))
      return VIES(cc, vmm, vms, p, "E$"+rule.iRY1+"$"+rule.iRY2+"$"+rule.iRY3, true, log);

    return false;
    }

  //***********************************************************************
  //***********************************************************************
  public static boolean VIEV(VMConfigContext cc, VMModel vmm, VMStatus vms, VXCSL p, String VINName, boolean iex, VMLog log)
    throws MException
    {
    //V$ rules are matched against the configuration ids of the context
    if (cc==null) return true;
    // Any of the context's configuration ids can match a V$ rule.
    String s[] = cc.getConfigIds();
    return VIEQuery(cc, vmm, vms, p, VINName, "V$", iex, s, log);
    }

  /**
   * S$ rules are matched against the context's end item serial; without a context or a serial the
   * check passes.
   */
  public static boolean VIES(VMConfigContext cc, VMModel vmm, VMStatus vms, VXCSL p, String VINName, boolean iex, VMLog log)
    throws MException
    {
    //S$ rules are matched against the end item serial of the context
    if (cc==null) return true;
    String eiserial = cc.getEISerial();
    if (eiserial==null) return true;
    String s[] = new String[1];
    s[0] = eiserial;
    return VIEQuery(cc, vmm, vms, p, VINName, "S$", iex, s, log);
    }

  //***********************************************************************
  //***********************************************************************
  public static boolean VIEX(VMConfigContext cc, VMStatus vms, VXCSL p, String VINName, VMLog log)
    throws MException
    {
    // A missing context passes; otherwise A$ rules decide.
    if (cc==null) return true;
    return VIEXQuery(cc, vms, p, VINName, log);
    }

  //***********************************************************************
  //***********************************************************************
  private static boolean VIEQuery(VMConfigContext cc,
    VMModel vmm, VMStatus vms, VXCSL p, String VINName,
    String type, boolean iex, String s[], VMLog log)
    throws MException
    {
    //A matching negative rule fails the query; positive and unmatched
    //exclusive rules are collected and resolved by VMMCatBR.
    Collection<VMAppleRule> set = VIEQueryRuleSet(cc, vms, VINName, type, iex);
    // No start node or no qualifying rule means nothing restricts the result, so the query passes.
    if (set==null) return true;

    // Collects the rules that neither fail right away nor are ignored, together with their match
    // flag and a 1 or 2 argument; its result is the answer.
    VMMCatBR br = new VMMCatBR();
    for (VMAppleRule rule:set)
      {
      boolean exc = rule.iIsExclusive;
      boolean mat = match(vms, type, s, rule.iRX1);

      // Exclusive, matched and positive rules are added as matched with 1. Exclusive, matched and
      // negative rules fail at once. Exclusive unmatched rules are added as unmatched with 2.
      // Non-exclusive rules are added with 2 only when matched and positive; matched negatives
      // fail and unmatched ones are ignored.
      if (exc && mat && rule.iPos)
        {br.add(cc, vmm, vms, p, rule, true, 1, log);continue;}
      if (exc && mat && !rule.iPos) return false;
      if (exc && !mat)
        {br.add(cc, vmm, vms, p, rule, false, 2, log);continue;}
      if (!exc && mat && rule.iPos)
        {br.add(cc, vmm, vms, p, rule, true, 2, log);continue;}
      if (!exc && mat && !rule.iPos) return false;
      }
    return br.getResult();
    }

  /**
   * For V$, the id must equal rx1 in decimal form. For S$, the id must fall in the serial range
   * that iSNRMap stores under rx1.
   */
  private static boolean match(VMStatus vms, String type, String[] s, long rx1) 
    {
    for (String id:s)
      {
      if (type.equals("V$") && id.equals(rx1+""))        return true;
      if (type.equals("S$") && VMNRS.inRange(id, vms.iVMCat.iSNRMap.get(rx1))) return true;
      }
    return false;
    }

  //***********************************************************************
  //***********************************************************************
  private static boolean VIEXQuery(VMConfigContext cc, VMStatus vms, VXCSL p, String VINName, VMLog log)
    throws MException
    {
    // Exclusive rules are dropped here, because iex is false.
    Collection<VMAppleRule> set = VIEQueryRuleSet(cc, vms, VINName, "A$", false);
    if (set==null) return true;
    for (VMAppleRule rule:set)
      if (xmatch(cc, vms, rule)) return rule.iPos;
    return true;
    }

  //***********************************************************************
  //***********************************************************************
  private static boolean xmatch(VMConfigContext cc, VMStatus vms, VMAppleRule rule)
    throws MException
    {
      // Looks up the context node for rx1 using kind 'X'. Without that node or its asset, the rule
      // does not match.
      VFBOMNode vnode = cc.getVFBOMNode('X', rule.iRX1);
      if (vnode==null) return false;
      VMAsset vma       = vnode.iVMAsset;
      if (vma==null)   return false;
      // An rx3 of 0 means an H2 rule, which has no serial range, so a matching catalog id is
      // enough.
      boolean H2 = rule.iRX3 == 0L;
      //If H2 then we don't care serials for the match
      if (H2 && (vma.iCatId == rule.iRX2)) return true;
      String s1 = vma.iSerial;
      String sr = vms.iVMCat.iSNRMap.get(rule.iRX3);
      // Otherwise both the catalog id and the serial range stored under rx3 must match.
      if ((vma.iCatId == rule.iRX2) && (VMNRS.inRange(s1, sr))) return true;
    return false;
    }

  //***********************************************************************
  //Collects, per implication, the rule with the highest revision not above
  //the context revision.
  //***********************************************************************
  private static Collection<VMAppleRule> VIEQueryRuleSet(VMConfigContext cc, VMStatus vms, String VINName, String type, boolean iex)
    throws MException
    {
    // Rules come from the model named by the context, looked up through the catalog, not from the
    // caller's model.
    long modelId = cc.getModelId();
    VMModel vmm = vms.iVMMCat.getVMModel(modelId);
    VIE                   vie         = vmm.iVIEA;
    int                   revision    = cc.getRevision();
    VIN                   start       = vie.iVIM.getVIN(VINName, false);
    if (start==null) return null;
    HashMap<String, VMAppleRule> map = null;
    // Only direct forward neighbours of the start node are examined.
    ArrayList<VIN>                 nbs    = vie.iVIM.getNodeIndex(start, VIX.IndexDirection.FWD);

    for (VIN node:nbs)
      {
      if (!node.iKey.startsWith(type))         continue;

      // The revision follows the last '$'. For "V$20$3", ri is 4 and ruleRev is 3, so a context
      // revision of 2 skips this node.
      int      ri       = node.iKey.lastIndexOf('$');
      int      ruleRev  = Integer.parseInt(node.iKey.substring(ri+1));
      if (revision < ruleRev) continue;

      // The full node name rebuilds the key that imp used to store the rule.
      VMAppleRule rule     = vmm.iAppleRuleImpMap.get(VINName+"->"+node.iKey);
      // Exclusive rules count only when the caller passes iex as true.
      if (rule.iIsExclusive && (!iex)) continue;

      // Dropping the revision makes "B$10->V$20" the shared key, so different revisions of one
      // implication compete for a single slot.
      String imp = VINName+"->"+node.iKey.substring(0,ri);

      if (map==null)
        {
        map = new HashMap<String, VMAppleRule>();
        map.put(imp, rule);
        }
      else
        {
        VMAppleRule existing = map.get(imp);
        if (existing==null)
                                         map.put(imp, rule);
        else
          {
          int existingRev = existing.iRev;
          // A strictly higher revision replaces the stored one, and an equal revision keeps the
          // first. With revisions 1 and 3 and a context revision of 2, 3 is skipped above and 1 is
          // kept.
          if (ruleRev>existingRev)       map.put(imp, rule);
          }
        }
      }
    // Null tells callers that no rule applies, and they treat that as a pass.
    if (map==null) return null;
    return map.values();
    }
  }
