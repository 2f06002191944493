package vrex;

import java.util.Date;

import mlib.MDataSet;
import mlib.MDataString;
import mlib.MException;
import mlib.MLogic;
import mlib.MO;

import v8.V8ServiceWriter;
import v8.V8XOptions;

/**
 * 
 * Async Jobs.
 * 
 */
public class VMAsync extends MLogic {

  /*
   * instance variables ========================================================
   */
  private String iSubmitStatus; // status of 'SUBMIT'

  /**
   * 
   * Standard/mandatory constructor.
   * 
   */
  public VMAsync(MO mo) throws MException {
    // The SUBMIT status value is read once per instance and stamped on every job built by async();
    // if the synonym row is missing the status is whatever queryString returns for no row.
    super(mo);
    iSubmitStatus = mo.queryString("select value "
        + " from synonymdomain where domainid = 'ASYNCJOBSTATUS'"
        + "   and maxvalue = 'SUBMIT'");
  } // end of constructor

  /**
   * 
   * Create PM from Master.
   * 
   */
  public void createPM(char vmmode, VMCache vmc, VMAsset vma, long vi,
      String masterPMNum) throws MException {

    // insert check not to do async for option AJCPM
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJCPM")) {
      // Only mode 'U' queues anything; any other mode, or an opted-out AJCPM, leaves the queue
      // untouched with no error.
      return;
    }

    // make message
    String clipboard = "CREATEPM~" + masterPMNum
        + "~" + vma.iAssetNum
        + "~" + vma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    // async() leaves JobName, Description, ObjectName, ClassName and WhereClause null, so each
    // caller must set all five before building insert SQL.
    job.set("JobName", "PLUSABDI_CREATEPM");
    job.set("Description",
        "Create missing PM for Asset {0} in Site ID {1} from Master PM {2}");
    job.set("ObjectName", "MASTERPM");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusACreateMissingPMAsyncJobHandler");
    job.set("WhereClause",
        "MASTERPMNUM='" + MDataString.toSQL(masterPMNum) + "'");

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "ASSETNUM");
    parm1.set("Value", vma.iAssetNum);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "SITEID");
    parm2.set("Value", vma.iSiteId);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL()
    };
    // The clipboard message goes first, then the job row, then its parameter rows, so a parameter
    // never precedes the job whose JobNum it carries.
    V8ServiceWriter.add(mo(), pend);

  } // end of createPM

  /**
   * 
   * Revise PM from Master.
   * 
   */
  public void revisePM(char vmmode, VMCache vmc, VMAsset vma, long vi,
      String masterPMNum, String PMNum) throws MException {

    // insert check not to do async for option AJRPM
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJRPM")) {
      // Same gate as createPM but keyed on option AJRPM.
      return;
    }

    // make message
    String clipboard = "REVISEPM~" + masterPMNum + "~"
        + PMNum + "~" + vma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_REVISEPM");
    job.set("Description",
        "Update PM {0} in Site {1} from Master PM {2} Revision {3}");
    job.set("ObjectName", "MASTERPM");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusARevisePMAsyncJobHandler");
    job.set("WhereClause",
        "MASTERPMNUM='" + MDataString.toSQL(masterPMNum) + "'");

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "PMNUM");
    parm1.set("Value", PMNum);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "SITEID");
    parm2.set("Value", vma.iSiteId);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of revisePM

  /**
   * 
   * Change Status of PM - Active or Inactive.
   * 
   */
  public void changePMStatus(char vmmode, VMCache vmc, VMAsset vma, long vi,
      String PMNum, String status) throws MException {

    // insert check not to do async for option AJPMS
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJPMS")) {
      // Same gate as createPM but keyed on option AJPMS.
      return;
    }

    // make message
    String clipboard = "CHGPMSTATUS~" + PMNum
        + "~" + vma.iSiteId
        + "~" + status;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_CHGPMSTATUS");
    job.set("Description",
        "Change status of PM {0} in Site {1} to {2}");
    job.set("ObjectName", "PM");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusAChangePMStatusAsyncJobHandler");
    // PM numbers are site scoped, so the filter pairs PMNUM with SITEID; both values pass through
    // toSQL before quoting.
    job.set("WhereClause",
        "PMNUM='" + MDataString.toSQL(PMNum) + "'"
            + " and SITEID='" + MDataString.toSQL(vma.iSiteId) + "'");

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "STATUS");
    parm1.set("Value", status);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of changePMStatus

  /**
   * 
   * Generate PM Work Order.
   * 
   */
  public void createPMWO(char vmmode, VMCache vmc, VMAsset vma, long vi,
      String PMNum, boolean forceWOGEN, boolean generateFutureWO)
      throws MException {

    // insert check not to do async for option AJPMW
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJPMW")) {
      return;
    }

    // make message
    String clipboard = "GENERATEPMWO~" + PMNum + "~" + vma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_GENERATEPMWO");
    job.set("Description",
        "Generate Work Order from PM {0} in Site {1}");
    job.set("ObjectName", "PM");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusAGeneratePMWOAsyncJobHandler");
    job.set("WhereClause",
        "PMNUM='" + MDataString.toSQL(PMNum) + "'"
            + " and SITEID='" + MDataString.toSQL(vma.iSiteId) + "'");

    // add async parms
    Long woGenMode = 1L;
    // The combined case must be tested before generateFutureWO alone, or it would fall through to
    // 2.
    if (forceWOGEN && generateFutureWO) {
      woGenMode = 3L;
    }
    else if (generateFutureWO) {
      woGenMode = 2L;
    }

    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "WOGENMODE");
    parm1.set("Value", woGenMode);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of createPMWO

  /**
   * 
   * Create WO for missing Mandatory Position.
   * 
   */
  public void createSEIWO(char vmmode, VMCache vmc, VMAsset pvma, long vi,
      String buildId) throws MException {

    // insert check not to do async for option AJSEI
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJSEI")) {
      return;
    }

    // needs a parent asset
    if (pvma == null) {
      // With no parent asset there is nothing to attach the job to, so the request is dropped
      // silently instead of failing in async().
      return; // return without error
    }

    // make message
    String clipboard = "CREATESEIWO~" + buildId + "~" + pvma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, pvma, vi);
    job.set("JobName", "PLUSABDI_CREATESEIWO");
    job.set("Description",
        "Create Work Order for Missing Mandatory Position: {0} - {1}");
    job.set("ObjectName", "WORKORDER");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusACreateSEIWOAsyncJobHandler");
    // No row satisfies 1=2, so the job selects nothing by itself and works only from its
    // parameters.
    job.set("WhereClause", "1=2"); // till proven otherwise

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "ASSETNUM");
    parm1.set("Value", pvma.iAssetNum);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "SITEID");
    parm2.set("Value", pvma.iSiteId);

    // Numeric parameters use an explicit type; text parameters take the UPPER default from the
    // single-argument overload.
    MDataSet parm3 = asyncparam(job, "BIGINT");
    parm3.set("Name", "BUILDID");
    parm3.set("Value", buildId);

    MDataSet parm4 = asyncparam(job, "BIGINT");
    parm4.set("Name", "REPORTDATE");
    // REPORTDATE carries the raw vi value, the same long async() turns into StatusDate and
    // SubmitTime.
    parm4.set("Value", vi);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL(),
        parm3.insert_getSQL(),
        parm4.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of createSEIWO

  /**
   * 
   * Create PM from Technical Record.
   * 
   */
  public void createTRPM(char vmmode, VMCache vmc, VMAsset vma, long vi,
      long TRId) throws MException {

    // insert check not to do async for option AJTPM
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJTPM")) {
      // Same gate as createPM but keyed on option AJTPM.
      return;
    }

    // make message
    String clipboard = "" + "CREATETRPM~" + TRId
        + "~" + vma.iAssetNum
        + "~" + vma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_CREATETRPM");
    job.set("Description",
        "Create PM for Asset {0} in Site {1} from Technical Record {2}");
    job.set("ObjectName", "PLUSATR");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusACreateMissingTRPMAsyncJobHandler");
    // TRId is a long, so it is concatenated without toSQL; the quotes make it a string literal in
    // the filter.
    job.set("WhereClause",
        "PLUSATRID='" + TRId + "'");

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "ASSETNUM");
    parm1.set("Value", vma.iAssetNum);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "SITEID");
    parm2.set("Value", vma.iSiteId);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of createTRPM

  /**
   * 
   * Create WO for MEL.
   * 
   */
  public void createMELWO(char vmmode, VMCache vmc, VMAsset pvma, long vi,
      String buildId, int numinstalled, String name, String label, long melid,
      long schedfinish) throws MException {

    // insert check not to do async for option AJMEL
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJMEL")) {
      // Unlike createSEIWO there is no null check on pvma, so a null parent fails when the
      // clipboard reads pvma.iSiteId.
      return;
    }

    // make message
    String clipboard = "CREATEMELWO~" + buildId + "~" + pvma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, pvma, vi);
    job.set("JobName", "PLUSABDI_CREATEMELWO");
    job.set("Description",
        "Create Work Order for MEL: {0} - {1}");
    job.set("ObjectName", "WORKORDER");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusACreateMELWOAsyncJobHandler");
    job.set("WhereClause", "1=2"); // till proven otherwise

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "ASSETNUM");
    parm1.set("Value", pvma.iAssetNum);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "SITEID");
    parm2.set("Value", pvma.iSiteId);

    MDataSet parm3 = asyncparam(job, "BIGINT");
    parm3.set("Name", "BUILDID");
    parm3.set("Value", buildId);

    MDataSet parm4 = asyncparam(job, "INTEGER");
    parm4.set("Name", "NUMINSTALLED");
    parm4.set("Value", numinstalled);

    MDataSet parm5 = asyncparam(job);
    parm5.set("Name", "NAME");
    parm5.set("Value", name);

    MDataSet parm6 = asyncparam(job);
    parm6.set("Name", "LABEL");
    parm6.set("Value", label);

    MDataSet parm7 = asyncparam(job, "BIGINT");
    parm7.set("Name", "PLUSACMMELID");
    parm7.set("Value", melid);

    MDataSet parm8 = asyncparam(job, "BIGINT");
    parm8.set("Name", "SCHEDFINISH");
    parm8.set("Value", schedfinish);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL(),
        parm3.insert_getSQL(),
        parm4.insert_getSQL(),
        parm5.insert_getSQL(),
        parm6.insert_getSQL(),
        parm7.insert_getSQL(),
        parm8.insert_getSQL()
    };
    // Ten entries: clipboard, job, then eight parameters in the order they were built.
    V8ServiceWriter.add(mo(), pend);

  } // end of createMELWO

  /**
   * 
   * Create Work Order for W&B Variance.
   * 
   */
  public void createWBWO(char vmmode, VMCache vmc, VMAsset vma, long vi)
      throws MException {

    // insert check not to do async for option AJWBV
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJWBV")) {
      // Same gate as createPM but keyed on option AJWBV.
      return;
    }

    // make message
    String clipboard = "CREATEWBWO~" + vma.iAssetNum + "~" + vma.iSiteId;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_CREATEWBWO");
    job.set("Description",
        "Create Work Order for W&B Variance: {0} - {1}");
    job.set("ObjectName", "WORKORDER");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusACreateWBWOAsyncJobHandler");
    job.set("WhereClause", "1=2"); // till proven otherwise

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "ASSETNUM");
    parm1.set("Value", vma.iAssetNum);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "SITEID");
    parm2.set("Value", vma.iSiteId);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of createWBWO

  /**
   * 
   * Change Status of FLB Discrepancy.
   * 
   */
  public void createChgFLBDiscStatus(char vmmode, VMCache vmc, VMAsset vma,
      long vi, String FLBNum, String FLBDiscrepNum, String status)
      throws MException {

    // insert check not to do async for option AJFDS
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJFDS")) {
      return;
    }

    // make message
    String clipboard = "CHGFLBDISCSTATUS~" + FLBNum
        + "~" + vma.iSiteId
        + "~" + FLBDiscrepNum
        + "~" + status;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_CHGFLBDISCSTATUS");
    job.set("Description",
        "Change status of discrepancy {0} to {1}");
    job.set("ObjectName", "PLUSAFLB");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusAChangeFLBDiscrepancyStatusAsyncJobHandler");
    // Filters the FLB by number and site; the discrepancy number travels as a parameter, not in
    // the filter.
    job.set("WhereClause",
        "FLBNUM='" + MDataString.toSQL(FLBNum) + "' AND SITEID='"
            + MDataString.toSQL(vma.iSiteId) + "'");

    // add async parms
    MDataSet parm1 = asyncparam(job);
    parm1.set("Name", "STATUS");
    parm1.set("Value", status);

    MDataSet parm2 = asyncparam(job);
    parm2.set("Name", "FLBDISCREPNUM");
    parm2.set("Value", FLBDiscrepNum);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL(),
        parm1.insert_getSQL(),
        parm2.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of createChgFLBDiscStatus

  /**
   * 
   * Create FLB Discrepancy from Work Order
   * 
   */
  public void createFLBDiscrepancy(char vmmode, VMCache vmc, VMAsset vma,
      long vi, VMAssetAttr ev) throws MException {

    // insert check not to do async for option AJFCD
    if (vmmode != 'U' || V8XOptions.isOptOut(mo(), "AJFCD")) {
      // Same gate as createPM but keyed on option AJFCD.
      return;
    }

    // make message
    long workOrderId = ev.iWorkOrderId;
    String clipboard = "CREATEFLBDISC~" + workOrderId;

    // add new async job
    MDataSet job = async(vmc, vma, vi);
    job.set("JobName", "PLUSABDI_CREATEFLBDISC");
    job.set("Description",
        "Create FLB Discrepancy for PM {0} in Site {1}");
    job.set("ObjectName", "WORKORDER");
    job.set("ClassName",
        "psdi.plusa.app.asset.virtual.asyncjobs.PlusACreateFLBDiscrepancyAsyncJobHandler");
    // The work order id is a long, so it is written unquoted; this job has no parameter rows.
    job.set("WhereClause", "workorderid=" + workOrderId);

    // add to queue
    String[] pend = {
        clipboard,
        job.insert_getSQL()
    };
    V8ServiceWriter.add(mo(), pend);

  } // end of createFLBDiscrepancy

  /*
   * ==========================================================================
   * utility functions
   * ==========================================================================
   */

  /**
   * 
   * Insert MaxAsyncJob row.
   * 
   * @exception MException
   */
  private MDataSet async(VMCache vmc, VMAsset vma, long vi) throws MException {

    // The sequence value serves both as MaxAsyncJobId and as the source of JobNum, so both stay in
    // step.
    long jobId = mo().nextSeq("MaxAsyncJob");
    // vi is epoch milliseconds; StatusDate and SubmitTime therefore share one instant.
    Date date = new Date(vi);

    MDataSet job = new MDataSet(mo(), "MaxAsyncJob");
    job.set("JobName", null); // deliberately not set
    job.set("Description", null); // deliberately not set
    job.set("RunImmediately", 1L);
    job.set("ObjectName", null); // deliberately not set
    job.set("ClassName", null); // deliberately not set
    job.set("UserId", "MAXADMIN");
    job.set("Locale", "en_US");
    // RunImmediately 1, Retry 0 and Email 0 are fixed for every job.
    job.set("Status", iSubmitStatus);
    job.set("Retry", 0L);
    job.set("StatusDate", date);
    // Host and server name come from arguments and fall back to localhost and MXServer when unset.
    job.set("ServerHost", mo().getArg("MaxAsyncJob-ServerHost", "localhost"));
    job.set("ServerName", mo().getArg("MaxAsyncJob-ServerName", "MXServer"));
    job.set("Email", 0L);
    job.set("SubmitTime", date);
    job.set("WhereClause", null); // deliberately not set
    // JobNum is the key the parameter rows copy, so it must be set before asyncparam() is called.
    job.set("JobNum", jobnum(jobId));
    job.set("MaxAsyncJobId", jobId);

    // use top asset !
    job.set("PLUSAAssetId", vma.getTopAsset(mo(), vmc, vi, true).iAssetId);
    job.set("PLUSASiteId", vma.iSiteId);

    // insert tenantid
    job.set("TenantId", vma.iTenantId);

    // Nothing is inserted here; callers collect insert SQL and queue it together.
    return job;

  } // end of async

  /**
   * 
   * Calculate jobnum.
   * 
   */
  private String jobnum(long jobId) {
    String idText = "" + jobId;
    int len = idText.length();
    // Four characters are reserved for the BDI$ prefix; with the default 25 the id may keep 21
    // digits.
    int width
        = Integer.parseInt(mo().getArg("Async-JobNum-Width", "25")) - 4;
    // Longer ids keep their rightmost digits: with width 3, id 123456 gives BDI$456.
    if (len > width) {
      idText = idText.substring(len - width, len);
    }
    return "BDI$" + idText;
  } // end of jobnum

  /**
   * 
   * Insert AsyncParam - Default Upper Type..
   * 
   */
  private MDataSet asyncparam(MDataSet job) {
    return asyncparam(job, "UPPER");
  } // end of asyncparam

  /**
   * 
   * Insert AsyncParam.
   * 
   */
  private MDataSet asyncparam(MDataSet job, String type) {

    MDataSet param = new MDataSet(mo(), "MaxAsyncJobParam");
    // Reading JobNum and TenantId from the job requires async() to have set them first.
    param.set("JobNum", job.get("JobNum"));
    param.set("Name", null); // deliberately not set
    param.set("Value", null); // deliberately not set
    param.set("MaxType", type);

    // insert tenantid
    param.set("TenantId", job.get("TenantId"));

    return param;

  } // end of asyncparam

} // end of class VMAsync
