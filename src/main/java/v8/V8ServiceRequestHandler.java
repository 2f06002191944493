/*
 * Parses a colon-separated command string, after removing its "-trace" and "-tenant:N" switches,
 * and runs cache initialization, version reporting, or one of several validation, update and sync
 * operations, printing each result line to a PrintWriter. Every "V8-" command except those two
 * borrows a VMStatus from the session's VMStatusPool and releases it in a finally block. v8stat is
 * the core path: for 'U' runs it claims a plus.AAN_TRAN record, syncs the VMStatus, resolves the
 * top and end-item assets, builds a configuration context, runs VFBOM, commits, and marks the
 * record complete or errored. v8g feeds every end item and then every non-end item through v8stat,
 * and start runs one request into a string buffer that is then logged.
 */
package v8;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import mlib.MDate;
import mlib.MDateParser;
import mlib.MDouble;
import mlib.MException;
import mlib.MInteger;
import mlib.MLogic;
import mlib.MLong;
import mlib.MO;
import mlib.MObject;
import mlib.MProgressLine;
import mlib.MResultSet;
import mlib.MString;
import mlib.XO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vrex.VFAVSum;
import vrex.VFBOMNode;
import vrex.VFSim;
import vrex.VMAsset;
import vrex.VMCache;
import vrex.VMCacheSelect;
import vrex.VMConfigContext;
import vrex.VMEIAsset;
import vrex.VMLog;
import vrex.VMMCat;
import vrex.VMStatus;
import vrex.VMStatusPool;

import vxmt.VXMT;

/**
 * Holds per-request switch state that commandLineSwitches sets; iTraceMode is reset on every
 * request, but iTenantId changes only when a "-tenant" switch is present, so a reused instance
 * keeps the tenant from an earlier request.
 */
public class V8ServiceRequestHandler extends MLogic
{
  private static final Logger v8Logger = LogManager.getLogger(V8ServiceRequestHandler.class);
  
  /**
   * When true, v8stat output carries bracketed markup tokens and a printed node tree; when false
   * it is the compact "runId;Status checked in N seconds" line.
   */
  private boolean iVex;
  private PrintWriter iOut;
  private boolean iTraceMode;
  private int iTenantId;
  
  public V8ServiceRequestHandler(MO mo, boolean vex, PrintWriter out) throws MException
  {
    super(mo);
    iVex = vex;
    iOut = out;
  }

  /**
   * Runs one request with markup output into a StringWriter, then turns "[newline]" into line
   * breaks and "[nbsp]" into spaces before logging; colour tokens such as "[Cyan]" stay in the
   * text. If v8stat returned null, println wrote "null", which is not logged. If the request
   * throws, the exception propagates and nothing is logged here.
   */
  public static void start(MO mo, String req) throws MException {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    V8ServiceRequestHandler v8srh = new V8ServiceRequestHandler(mo, true, pw);
    v8srh.handleRequest_catchException(req);
    String s = sw.getBuffer().toString();
    s = s.replace("[newline]", "\n").trim();
    s = s.replace("[nbsp]", " ");
    if (!s.equals("null"))
      v8Logger.info(s);
  }

  /**
   * vmsc is a holder that handleRequest fills with the borrowed VMStatus; any exception is logged
   * with its stack trace and then rethrown unchanged.
   */
  public void handleRequest_catchException(String req) throws MException {
    MObject vmsc = new MObject();
    try {
      handleRequest(req, vmsc);
    } catch (Exception e) {
      v8Logger.error("ERROR", e);
      throw e;
    }
  }
  
  private void handleRequest(String req, MObject vmsc) throws MException
  {
    // Switches must be stripped before splitting on ':' because "-tenant:7" itself contains a
    // colon; "V8-Sync-Model:12 -tenant:7" becomes "V8-Sync-Model:12" with tenant 7.
    req = this.commandLineSwitches(req);

    // A zero tenant in multi-tenant mode only logs a debug warning; the request still runs.
    if (VXMT.MTMode() && iTenantId == 0)
        v8Logger.debug("[V8ServiceRequestHandler][MT] WARNING: TenantId is zero");
    
    // ss[0] is the command and ss[1] its argument list; commands that read ss[1] need a colon
    // part, and any text after a second colon is ignored.
    String[] ss = req.split(":");
    if (v8Logger.isDebugEnabled())
        v8Logger.debug("Command: " + ss[0]);
    if (v8Logger.isDebugEnabled())
        v8Logger.debug("IDs: " + ( ss.length > 1 ? ss[1] : "none"));

    try {
  //@formatter:off
      if(ss[0].equalsIgnoreCase("V8-Initialize-Cache")) 
        iOut.println(ic(mo()));    
      else if(ss[0].equalsIgnoreCase("V8-Version")) 
        iOut.println(version(mo()));      
      else
      {       
          // All other commands depend on a VMSTatusPool object
          String command = ss[0].toUpperCase();
          // Commands not starting with "V8-" print nothing and do not touch the pool.
          if (command.startsWith("V8-"))
          {
                // The pool must be stored in the session as "VMStatusPool"; each acquire here is
                // matched by the release in the finally below.
                final VMStatusPool vmsp = (VMStatusPool) mo().getSessionObject("VMStatusPool");
                final VMStatus vms   = vmsp.acquire();
                try {
                    vmsc.setObject(vms); // give thread a chance to record his vms if it dies in the process of using it.
                    // Default time index from the current date for every command below; only
                    // V8-Validate-Config can replace it.
                    long vi = VMAsset.vindex(MDate.dateNow(mo()));
                    if (ss[0].equalsIgnoreCase("V8-Validate-Current-Config"))
                    {
                        // The asset id and site, then the current configuration "C" at the latest revision "R".
                        String[] f = ss[1].trim().split(";");
                        String[] ids = new String[] { f[0], f[1], "C", "R" };
                        // Passing 0 as system id and taking the default transaction id (-1) with
                        // mode 'U' makes v8stat insert a new plus.AAN_TRAN record.
                        iOut.println(v8stat(mo(), iVex, 'U', vms, vi, ids, 0L, iTenantId, iTraceMode));
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Validate-Config"))
                    {
                        // Expects "asset;site;context;revision" plus an optional fifth field in
                        // YYYYMMDDHHMMSS form, whose parsed millisecond time replaces vi.
                        String[] ids = ss[1].split(";");
                        if (ids.length < 4)
                            throw new MException("[V8ServiceRequestHandler][VL] Error: insufficient args for V8-Validate-Config");
                        if (ids.length == 5)
                            vi = MDateParser.parseDateString_YYYYMMDDHHMMSS(ids[4]).getTime();
                        // Mode 'V' is not 'U', so v8stat inserts no plus.AAN_TRAN record for this
                        // run.
                        iOut.println(v8stat(mo(), iVex, 'V', vms, vi, ids, 0L, iTenantId, iTraceMode));
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Validate-System"))
                    {
                        String[] ids = ss[1].split(";");//e.g. "98265;SITE1;9999"
                        if (ids.length < 3)
                            throw new MException("[V8ServiceRequestHandler][VS] Error: insufficient args for V8-Validate-System");
                        // Expects ids like "98265;SITE1;9999[;rev]": asset, site, then the system
                        // configuration id; the end item keeps its current configuration.
                        long systemId = MLong.value(ids[2]);
                        // The revision defaults to "R" when no fourth field is given.
                        ids = new String[] { ids[0], ids[1], "C", ids.length > 3 ? ids[3] : "R" };
                        iOut.println(v8stat(mo(), iVex, 'S', vms, vi, ids, systemId, iTenantId, iTraceMode));
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Update-Config"))
                    {
                        // "G" runs the global update over all end and non-end items; any other
                        // argument is read as an id list.
                        if (ss[1].trim().equalsIgnoreCase("G"))
                            iOut.println(v8g(mo(), iVex, vms, vi));
                        else
                        {
                            String[] ids = ss[1].split(";");
                            if (ids.length < 4)
                                throw new MException("[V8ServiceRequestHandler][VU] Error: insufficient args for V8-Update-Config");
                            iOut.println(v8stat(mo(), iVex, 'U', vms, vi, ids, 0L, iTenantId, iTraceMode));
                        }
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Update-Config-AV"))//AV = asset value
                    {
                        if (ss[1].trim().equalsIgnoreCase("G"))
                            iOut.println(v8g(mo(), iVex, vms, vi));
                        else
                        {
                            String[] ids = ss[1].split(";");
                            if (ids.length < 5)
                                throw new MException("[V8ServiceRequestHandler][VU] Error: insufficient args for V8-Update-Config");
                            String AK = ids[4]; // ATTRKey
                            long assetId = MLong.value(ids[0]);
                            String siteId = ids[1];
                            // retrieve throws when the asset is not cached, so an unknown asset
                            // ends the command with an MException.
                            VMAsset vma = retrieve(mo(), vms, assetId, siteId, iTenantId);
                            if (vma != null)
                            {
                                // Computes the life value for the given attribute key at vi and
                                // both logs and prints it; no plus.AAN_TRAN record is written for
                                // this command.
                                double life = VFAVSum.calc(mo(), vms, vma, AK, vi);
                                v8Logger.info("Meter="+AK+", life="+life);
                                iOut.println("Meter="+AK+", life="+life);
                            }
                        }
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Run-Path-Compiler"))
                    {
                        vms.iVMPathCompiler.sync();
                        iOut.println("V8-Run-Path-Compiler: OK");
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Sync"))
                    {
                        vms.iV8Sync.runSync(vms, vi);
                        iOut.println("V8-Sync: OK");
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Sync-Model"))
                    {
                        VMMCat.sync_Model(mo(), vms, MLong.value(ss[1].trim()));
                        iOut.println("V8-Sync-Model: OK");
                    }
                    else if (ss[0].equalsIgnoreCase("V8-Sync-Asset"))
                    {
                        // The cache is keyed by asset uid, so the uid is first looked up from the
                        // asset id argument.
                        long assetUId = mo().queryLong("select assetuid from asset where assetid = ?", new Object[] { MLong.value(ss[1].trim()) });
                        VMCache.sync(mo(), vms, assetUId, vi, true);
                        iOut.println("V8-Sync-Asset: OK");
                    }
                    else
                        iOut.println("Command \"" + ss[0] + "\" not understood by V8");
//@formatter:on            
                    iOut.flush();
                }
                finally 
                {
                    vmsp.release(vms);
                }
            }
      }
    } 
    catch (MException e) 
    {
      // Newlines become "[newline]" so the message prints as one line; start turns them back into
      // line breaks. Only MException is reported here before the rethrow; other exceptions pass
      // without output.
      String msg = e.toString().replaceAll("\n", "[newline]");
      iOut.println("[V8ServiceRequestHandler] [Yellow][Bold]" + msg + "[Off]");
      throw e;
    }
  }
  
  /**
   * The code treats element 0 of each MString.getRX result as the line without the switch and
   * element 1 as the matched switch text. substring(8) skips the eight characters of "-tenant:",
   * so "-tenant:42" gives tenant 42.
   */
  private String commandLineSwitches(String line) throws MException
  {    
    // remove trace switch
    String[] traceSplit = MString.getRX(line, "-trace");
    line = traceSplit[0];
    iTraceMode = traceSplit[1].equals("-trace") ? true : false;
    
    // remove tenant switch
    String[] tenantSplit = MString.getRX(line, "-tenant:[0-9]+");
    line = tenantSplit[0];
    if (tenantSplit[1].startsWith("-tenant"))
      iTenantId = MInteger.value(tenantSplit[1].substring(8));
    
    return line.trim();
  }

  /**
   * Reinitializes a VMStatus of the pool and reports the elapsed time rounded to milliseconds.
   */
  public static String ic(MO mo) throws MException
  {
    VMStatusPool vmsp = (VMStatusPool) mo.getSessionObject("VMStatusPool");
    VMStatus vms = vmsp.acquire();
    MProgressLine pl = new MProgressLine();
    pl.start_stopWatch();
    // Initialization runs inside try so the VMStatus goes back to the pool even if it fails; only
    // the one acquired pool member is reinitialized.
    try { vms.initialize(mo); } finally { vmsp.release(vms); }
    long ms = pl.stop_stopWatch_getTime();
    // Rounds to three decimals, so 1234 ms reports as 1.234 seconds.
    double seconds = MDouble.round(ms / 1000.0, 3);
    return "[V8ServiceRequestHandler] [Cyan]Initialized in [Bold]" + seconds + "[Off][Cyan] seconds[Off]";
  }
  
  public static String version(MO mo) throws MException
  {
    // Read from the session as "V8Version"; if it is absent the message shows "null".
    String v = (String) mo.getSessionObject("V8Version");
    return "[V8ServiceRequestHandler] [Cyan]V8 Release Number [Bold]" + v + "[Off]";
  }
  
  /**
   * Runs two passes: end items with transaction id -1, so v8stat inserts a plus.AAN_TRAN record
   * per asset, then non-end items with 0, so v8stat skips the insert and uses 0 as the transaction
   * id.
   */
  public static String v8g(MO mo, boolean vex, VMStatus vms, long vi) throws MException
  {
    StringBuilder sb = new StringBuilder();
    v8Logger.info("[V8ServiceRequestHandler][V8G] >>>>>> Starting End-Items VREX (G) <<<<<<");
    sb.append(v8g1(mo, vex, vms, vi, "End-Items", VMCacheSelect.SQL(mo, "EndItemCount"), 
        VMCacheSelect.SQL(mo, "EndItemSelect"), -1L));
    sb.append("[newline]");
    v8Logger.info("[V8ServiceRequestHandler][V8G] >>>>>> Starting Non-End-Items VREX (G) <<<<<<");
    sb.append(v8g1(mo, vex, vms, vi, "Non-End-Items", VMCacheSelect.SQL(mo, "NonEndItemCount"), 
        VMCacheSelect.SQL(mo, "NonEndItemSelect"), 0L));
    v8Logger.info("[V8ServiceRequestHandler][V8G] --- VREX (G) complete ---");
    return sb.toString();
  }

  /**
   * Counts rows with sqlCount, then runs every row of sqlSelect through v8stat in 'U' mode with
   * the current configuration at the latest revision; column 1 is the asset id and column 2 the
   * site. The reported count comes from the count query, not from how many assets succeeded.
   */
  private static String v8g1(MO mo, boolean vex, VMStatus vms, long vi, String scope, String sqlCount, 
      String sqlSelect, long plusAANTranID) throws MException
  {
    MProgressLine pl = new MProgressLine();
    pl.start_stopWatch();

    int count = mo.queryInt(sqlCount);
    if (v8Logger.isInfoEnabled())
    {
        v8Logger.info("[V8ServiceRequestHandler][V8G1] Count = " + count);
        // These two debug lines sit inside the info guard, so they appear only when debug logging
        // is also enabled.
        v8Logger.debug("[V8ServiceRequestHandler][V8G1] Count SQL = " + sqlCount);
        v8Logger.debug("[V8ServiceRequestHandler][V8G1] Select SQL = " + sqlSelect);
    }

    MResultSet rs = mo.select(sqlSelect);
    try
    {
        while (rs.next())
        {
            long assetId = rs.getLong(1);
            String siteId = rs.getString(2);

            // Errors are logged per asset and the loop continues, so one failing asset does not
            // stop the pass.
            try
            {
                // In multi-tenant mode the tenant comes from column 3, after the site id.
                int tenantId = VXMT.MTMode() ? rs.getInt(3) : 0;
                String[] ids = new String[] { "" + assetId, siteId, "C", "R" };
                // vi is recalculated per asset
                vi = VMAsset.vindex(MDate.dateNow(mo));
                // Trace is off and untracked empties are skipped; the result string is discarded,
                // including the null returned for assets already in progress.
                v8stat(mo, false, 'U', vms, vi, ids, 0L, tenantId, false, plusAANTranID, VMConfigContext.RECREATE_EMPTIES.YES_SKIPUNTRACKED);
            }
            catch (Exception e)
            {
                v8Logger.error("Error Processing Asset with AssetID="+assetId, e);
            }
        }
    }
    finally
    {
        // Closing in finally frees the result set even when iteration throws.
        rs.close();
    }

    long ms = pl.stop_stopWatch_getTime();
    double ss = MDouble.round(ms / 1000.0, 3);
    
    if (vex)
    {
        return "[V8ServiceRequestHandler] [Cyan]" + scope + " updates: [Bold]" + count + "[Off][Cyan] in [Bold]"
                + ss + "[Off][Cyan] seconds[Off]";
    }
    else
    {
        return scope + " updates - " + count + " in " + ss + " seconds";
    }
  }

  /**
   * Uses transaction id -1 and RECREATE_EMPTIES.YES, so each 'U' call through this overload
   * inserts its own plus.AAN_TRAN record.
   */
  public static String v8stat(MO mo, boolean vex, char vmmode, VMStatus vms, long vi, String[] ids, long systemId,
  	int tenantId, boolean traceMode) throws MException
  {
    return v8stat(mo, vex, vmmode, vms, vi, ids, systemId, tenantId, traceMode, -1, VMConfigContext.RECREATE_EMPTIES.YES);
  }

  public static String v8stat(MO mo, boolean vex, char vmmode, VMStatus vms, long vi, String[] ids, long systemId,
	int tenantId, boolean traceMode, long plusAANTranId, VMConfigContext.RECREATE_EMPTIES recreateEmpties) throws MException
  {
    long threadId = Thread.currentThread().getId();
    // Subscribes the session under the current thread id; the finally at the end unsubscribes the
    // same id on every exit path.
    mo.subscribe(threadId);
    try
    {
        StringBuilder sb = new StringBuilder();
        long assetId = MLong.value(ids[0]);
        String siteId = ids[1];
        String configurationContext = ids[2];

        // Only insert a plus.AAN_TRAN record for 'U' updates without a given transaction id
        if (plusAANTranId < 0 && vmmode == 'U')
        {
            // A negative result means the asset is already being validated and zero means it does
            // not exist; both return null, and a positive id is used for the completion or error
            // update.
            plusAANTranId = V8Service.insertPlusAANTranInprogress(mo, assetId, siteId);
            if (plusAANTranId < 0L)
            {
                v8Logger.warn("Asset with assetid=" + assetId + " and siteid = " + siteId
                        + " is currently being validated. This asset will be skipped at this time.");
                return null;
            }
            else if (plusAANTranId == 0L)
            {
                v8Logger.warn("Asset with assetid=" + assetId + " and siteid = " + siteId
                        + " does not exist.");
                return null;
            }
        }

        long timeTaken = 0;
        try
        {
            MProgressLine pl = new MProgressLine();
            pl.start_stopWatch();

            // sync to other VEX changes before validating
            MProgressLine syncTimer = null;
            if (v8Logger.isDebugEnabled()) 
            {
                syncTimer = new MProgressLine();
                syncTimer.start_stopWatch();
                v8Logger.debug("Sync started before validating asset with assetid=" + assetId + " and siteid = " + siteId);
            }

            // The sync result is passed into VFBOM below.
            String xsync = vms.sync(vi);

            if (v8Logger.isDebugEnabled()) 
            {
                long syncTimeTaken = syncTimer.stop_stopWatch_getTime();
                v8Logger.debug("Sync finished before validating asset with assetid=" + assetId + " and siteid = " + siteId);
                v8Logger.debug("Sync before validating asset with assetid=" + assetId + " and siteid = " + siteId 
                    + " took " + syncTimeTaken/1000F + "seconds");
            }

            // If the asset sits under a different top asset, validation runs on that top asset
            // instead; assetId and siteId keep the requested values for messages.
            VMAsset vma = retrieve(mo, vms, assetId, siteId, tenantId);
            VMAsset topVma = vma.getTopAsset(mo, vms.iVMCache, vi, true);
            if (topVma != null && topVma.iAssetId != vma.iAssetId)
                vma = retrieve(mo, vms, topVma.iAssetId, topVma.iSiteId, tenantId);
            VMEIAsset vmeia;
            if (vma instanceof VMEIAsset)
                vmeia = (VMEIAsset) vma;
            else
                vmeia = vma.getEndItemAsset(mo, vms.iVMCache, vi, false, true);
            VMLog log = traceMode ? new VMLog(mo) : null;
            VMConfigContext cc = null;
            // Chooses how the context is built: createcc when an end item exists, startercc when
            // none does, and updateInitialConfigurationContext only for a 'U' run on a
            // non-end-item asset whose context is not "C".
            if (vma instanceof VMEIAsset || vmmode != 'U' || configurationContext.equals("C"))
            {
                if (vmeia != null)
                    cc = VMConfigContext.createcc(mo, vmmode, vms, vi, vmeia, ids[2].trim(), ids[3].trim(), systemId, log);
                else
                {
                    try
                    {
                        cc = VMConfigContext.startercc(mo, vmmode, vms, vi, vma, ids[2].trim(), ids[3].trim(), log);
                    }
                    catch (MException e)
                    {
                        // A starter-context failure is returned as a warning string; its
                        // plus.AAN_TRAN record ends in error, so it does not stay in progress.
                        V8Service.updatePlusAANTranError(mo, plusAANTranId, e);
                        return "[V8ServiceRequestHandler][V8Stat][WARNING] " + e.toString();
                    }
                }
            }
            else
            {
                // TODO: Test this, especially with non end-item assets
                cc = VMConfigContext.updateInitialConfigurationContext(mo, vmmode, vms, vi, vma, ids[2].trim(), ids[3].trim(), systemId, log);
            }

            // A null context or an empty config list is thrown into the catch below, which records
            // the error on the plus.AAN_TRAN record.
            if (cc == null)
                throw new MException("[V8ServiceRequestHandler][V8Stat][ERROR] (1) no Configuration Context found for assetid" + assetId);
            if (cc.configIdListSize() == 0)
                throw new MException("[V8ServiceRequestHandler][V8Stat][ERROR] (2) no Configuration Context found for assetid " + assetId);
            
            // Must be set before the position lookup and VFBOM run that use this context.
            cc.setRecreateEmpties(recreateEmpties);

            long buildId;
            if (vmeia != null && vma == vmeia)
                buildId = vmeia.getAssetPosition(mo, cc.getModelId(), vms.iVMCache, vi).getBuildId();
            else
                buildId = vma.getAssetPosition(mo, cc.getModelId(), vms.iVMCache, vi).getBuildId();
            // A zero build id stops validation with an exception, which marks the transaction
            // record as errored.
            if (buildId == 0)
                throw new MException("[V8ServiceRequestHandler][V8Stat][WARNING] no BuildId found for " + assetId);
            if (vex)
            {
                sb.append("[V8] [Cyan]Model Name:[Off] " + vms.iVMMCat.getVMModel(cc.getModelId()).iModelName + "[newline]");
                sb.append("[V8] [Cyan]Configuration:[Off] " + cc.print() + "[newline][newline]");
            }
            
            final VFBOMNode vnode = new VFBOMNode(null);
            
            VFSim sim = null; // TODO: sim is null for now, there should be a way to run with
            				  // sim data when desired
            Object[] os;
            if (vmeia != null && vma == vmeia)
            {
              os = vms.VFBOM(mo, vex, pl, xsync, cc, vnode, buildId, vmeia.iAssetUId, vmeia.iAssetId, vmeia.iSiteId, vmeia.iCacheBlockId, sim);
            }
            else
            {
              os = vms.VFBOM(mo, vex, pl, xsync, cc, vnode, buildId, vma.iAssetUId, vma.iAssetId, vma.iSiteId, vma.iCacheBlockId, sim);
            }
            // As used below, os[0] is the root VFBOMNode, os[1] the run id and os[2] the elapsed
            // seconds.
            if (os == null)
                throw new MException("[V8ServiceRequestHandler][V8Stat][ERROR] no Status determined for " + assetId);
            // Results are committed before output is formatted, and before the plus.AAN_TRAN
            // record is marked complete.
            mo.commit();
            if (vex)
            {
                // Each printed node shows this meter's calculated value, "FLTHRS" unless the
                // argument is set.
                String meter = mo.getArg("VEX-Default-Meter", "FLTHRS");
                VFBOMNode p = (VFBOMNode) os[0];
                printTree(sb, p, meter);
                sb.append("[Off]");
                sb.append("[newline]");
                sb.append("[V8] [Cyan]RunId = [Bold]" + os[1] + "[Off]");
                sb.append("[newline]");
                sb.append("[V8] [Cyan]Reported BDI Codes [Off]");
                printMCS(sb, p);
                sb.append("[newline]");
                sb.append("[V8] [Cyan]Status checked in [Bold]" + os[2] + "[Off][Cyan] seconds[Off]");
            }
            else
            {
                // MUST NOT BE CHANGED
                sb.append(os[1] + ";" + "Status checked in " + os[2] + " seconds");
            }

            timeTaken = pl.stop_stopWatch_getTime();
        }
        catch (Exception e)
        {
            v8Logger.error("Error during validation", e);

            // If updating the record status to 'C' (Completed) fails we would 
            // have a record stuck in 'P' state in plus.AAN_TRAN
            V8Service.updatePlusAANTranError(mo, plusAANTranId, e);

            // After the error update the exception propagates, so the completion update below is
            // skipped.
            throw e;
        }

        // Update plus.AAN_TRAN to 'C'
        V8Service.updatePlusAANTranComplete(mo, plusAANTranId, timeTaken);

        return sb.toString();
     }
     finally
     {
        mo.unsubscribe(threadId);
     }
  }

  /**
   * Looks the asset up in the VMStatus cache and throws instead of returning null, so callers
   * never get a null asset.
   */
  private static VMAsset retrieve(MO mo, VMStatus vms, long assetId, String siteId, int tenantId) throws MException
  {
    VMAsset vma = vms.iVMCache.getVMAsset(mo, assetId, siteId, tenantId, 0);
    if (vma == null)
      throw new MException("assetid=" + assetId + ", siteid=" + siteId + " is not cached by V8 and could not be found.");
    return vma;
  }

  /**
   * Prints the tree depth-first, each node indented by one "[nbsp]" per level and followed by its
   * meter value and codes, then its children in list order.
   */
  private static void printTree(StringBuilder sb, VFBOMNode p, String meter)
  {
    sb.append(MString.chars("[nbsp]", p.level()));
    sb.append("[Cyan]-" + p.level() + "-[Off] ");
    sb.append(p.iLLn);
    sb.append(p.iRLn);
    sb.append(printMeter(p, meter));
    sb.append(printMC(p));
    sb.append("[newline]");

    if (p.hasChildren())
    {
      for (XO c : p.list())
        printTree(sb, (VFBOMNode) c, meter);
    }
  }
  
  private static String printMeter(VFBOMNode p, String meter)
  {
    String s = "";
    // Yields an empty string unless the node has an asset with an attribute map that contains the
    // meter key.
    if (p.iVMAsset != null && p.iVMAsset.iAttrMap != null)
    {
      if (p.iVMAsset.iAttrMap.get(meter) != null)
        s += " - [Green][Bold]" + p.iVMAsset.iAttrMap.get(meter).iCalcResult + "[Off]";
    }
    return s;
  }
  
  /**
   * Joins the mapped codes with "+", so ["12#A","X~1"] prints as "EBA+X".
   */
  private static String printMC(VFBOMNode p)
  {
    ArrayList<String> mcs = p.getMCList();
    String s = "";
    if (mcs != null && mcs.size() > 0)
    {
      s += " - [Yellow][Bold]";
      int i = 0;
      for (String e : mcs)
        s += (i++ == 0 ? "" : "+") + mc(e);
      s += "[Off]";
    }
    return s;
  }
  
  /**
   * A numeric prefix with flag A, W or N maps to EBA, EBW or EBD ("7#W" gives "EBW"); other input
   * keeps the text before '~', so "7#Q" gives "7" and "ABC~2#N" gives "ABC".
   */
  private static String mc(String e)
  {
    String[] ss = e.split("#");
    if (MString.isNumeric(ss[0]))
    {
      if (ss[1].equals("A"))
        return "EBA";
      else if (ss[1].equals("W"))
        return "EBW";
      else if (ss[1].equals("N"))
        return "EBD";
    }
    // keep only the part before '~'
    return (ss[0].contains("~")) ? ss[0].split("~")[0] : ss[0];
  }

  private static void printMCS(StringBuilder sb, VFBOMNode p)
  {
    // Expects at least three counts: major, marginal and minor.
    int[] mcs = p.getMCS();
    sb.append("[Bold][Red]" + mcs[0] + "[Off][Cyan]."); // Major
    sb.append("[Bold][Yellow]" + mcs[1] + "[Off][Cyan].");// Marginal
    sb.append("[Bold][Cyan]" + mcs[2] + "[Off]"); // Minor        
  }
}
