package v8;

import java.util.Date;
import java.util.HashMap;

import mlib.MDataSet;
import mlib.MDataString;
import mlib.MDate;
import mlib.MException;
import mlib.MFileSpec;
import mlib.MO;
import mlib.MObject;
import mlib.MOptimisticLockException;
import mlib.MProgressLine;
import mlib.MResultSet;
import mlib.MStart;
import mlib.XDBConnection;
import mlib.XMLReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vrex.VMAsset;
import vrex.VMBDIRunPool;
import vrex.VMCacheSelect;
import vrex.VMConfigContext;
import vrex.VMStatus;
import vrex.VMStatusPool;

import vxmt.VXMT;

public class V8ServiceMonitor extends Thread {

  private static final Logger v8Logger = LogManager.getLogger(V8ServiceMonitor.class);

  private MO iMO;

  private long iPulseStart = 0;

  private long iPulseMillisecs = 0;

  private long iIdleMillisecs;

  private String iInstanceName;

  private HashMap<String, String> bdiQueueStatuses;


  /**
   * Runs V8ServiceMonitor
   *
   * @param mo input MO
   * @exception MException if there is no database connection
   */
  public V8ServiceMonitor(MO mo) throws MException {
    // Needs an open database connection; the pulse and idle arguments must be integer strings, or
    // parseLong throws NumberFormatException.
    iMO = mo;
    if (!iMO.hasDBConnection()) {
      throw new MException("[V8ServiceMonitor] Exception: no database connection");
    }

    long pulseSecs = Long.parseLong(mo.getArg("Monitor-Pulse-Secs", "10"));
    v8Logger.info("V8ServiceMonitor Pulse frequency set to " + pulseSecs + " second" + (pulseSecs == 1 ? "" : "s"));

    iPulseStart = System.currentTimeMillis();
    iPulseMillisecs = pulseSecs * 1000;
    iIdleMillisecs = Long.parseLong(mo.getArg("Monitor-Idle-Millisecs", "1000"));

    iInstanceName = mo.getArg("v8-instance-name", "v8instance1");

  }

  /**
   * Starts Monitor as thread when asked for
   */
  public void run() {
    try {
      long idleMillisecs = iIdleMillisecs;

      while (!isInterrupted()) {
        try {
          Thread.sleep(idleMillisecs);
          idleMillisecs = iIdleMillisecs;

          long now = System.currentTimeMillis();
          // A pass runs only once the pulse interval has passed since the last pass ended, so with
          // the defaults the queue is checked about every 10 seconds and the thread wakes every
          // second.
          if (now > (iPulseStart + iPulseMillisecs)) {
            monitor_catchException();
            iPulseStart = System.currentTimeMillis();
          }
        } catch (InterruptedException e) {
          interrupt(); // restore the flag so the loop ends
        } catch (Exception e) {
          v8Logger.error("Error during Monitor pulse, retry will occur in 10 seconds.", e);
          // After a failed pass the next sleep is 10 seconds, and the assignment after that sleep
          // restores the normal idle time.
          idleMillisecs = 10000;
        }
      }
    } catch (Exception se) {
      v8Logger.error("Fatal Error occurred in V8ServiceMonitor", se);
    }
  }// of run()

  public void v7pulse() {
  } // of v7pulse

  /**
   * Stops Monitor as thread when asked for
   */
  public void v7stop() {
    interrupt();
  } // of v7stop

  public static void main(String[] args) {
    try {
      MO mo = new MStart(new String[] {"ini=v8.ini"}).iMO;
      XDBConnection.dbConn(mo);
      // The pass uses what the service registers at its start: the select statements, the writer and the pools.
      mo.setSessionObject("V8SelectXO", XMLReader.read(mo, MFileSpec.spec(mo, mo.getArg("V8-Select", "v8-select.xml"))));
      mo.setSessionObject("V8ServiceWriter", new V8ServiceWriter(mo));
      mo.setSessionObject("VMStatusPool", new VMStatusPool(mo));
      mo.setSessionObject("VMBDIRunPool", new VMBDIRunPool(mo));

      V8ServiceMonitor m = new V8ServiceMonitor(mo);
      // Runs a single monitor pass without starting the thread loop.
      m.monitor_catchException();
    } catch (Exception e) {
      v8Logger.error("Fatal Error occurred in V8ServiceMonitor", e);
    }
  }

  private void monitor_catchException() throws MException {
    MObject vmsc = new MObject();
    try {
      monitor(vmsc);
    } catch (Exception e) {
      // Drops the VMStatus held in vmsc instead of returning it to the pool, then rethrows so
      // run() backs off.
      VMStatusPool vmsp = (VMStatusPool) iMO.getSessionObject("VMStatusPool");
      vmsp.destroy((VMStatus) vmsc.getObject());
      throw e;
    }
  }

  /**
   * Cleans up old PLUSAANTRAN rows, processes the queued rows one by one and
   * releases waiting rows to the pending status
   *
   * @param vmsc holder for the VMStatus currently in use
   * @exception MException
   */
  private void monitor(MObject vmsc) throws MException {
    if (v8Logger.isDebugEnabled()) {
      int monitorCounter = iMO.queryInt(VMCacheSelect.SQL(iMO, "ServiceMonitorCount"));
      v8Logger.debug("[V8ServiceMonitor][Monitor] Reading Queue: " + monitorCounter + " transaction" + (monitorCounter == 1 ? "" : "s") + " found");
    }

    // delete old PLUSAANTRANs
    int monitorCleanUpDays = Integer.parseInt(iMO.getArg("monitor-clean-up-days", "30"));
    long msInDay = 24 * 60 * 60 * 1000;
    Date monitorCleanUpDateTime = new Date();
    // The day count is converted to long before multiplying because msInDay is long, so large
    // values do not overflow int; with the default of 30 days the cutoff is now minus
    // 2,592,000,000 ms.
    monitorCleanUpDateTime.setTime( monitorCleanUpDateTime.getTime() - (monitorCleanUpDays * msInDay) );
    iMO.update("delete from plusaantran where changedate < " + MDate.dbToDate(iMO, monitorCleanUpDateTime));
    iMO.commit();

    while (true) {
      // read next queued row
      Object[] row = iMO.queryObjects(VMCacheSelect.SQL(iMO, "ServiceMonitorSelect"));
      if (row == null) {
        break;
      }
      // The PLUSAANTRANID and ASSETID columns are unboxed as Long below, so a null in either would
      // fail there; failing here names the missing column instead.
      if (row[0] == null || row[2] == null) {
        throw new MException("Cannot update PLUSAANTRAN without PLUSAANTRANID or ASSETID");
      }

      long plusAANTranID = ((Long) row[0]).longValue();
      Object rowStamp = row[1];
      long assetID = ((Long) row[2]).longValue();
      String siteID = (String) row[3];
      boolean claimed = false;

      try {
        try {
          // Claims the row for this instance by setting it INPROGRESS; rowStamp makes the update
          // fail with MOptimisticLockException if the row changed since it was read.
          V8Service.updatePlusAANTran(iMO, rowStamp, 0, iInstanceName, getBDIQueueStatus("INPROGRESS"));
          claimed = true;
        }
        catch (MOptimisticLockException ole) {
          if (v8Logger.isDebugEnabled()){
            v8Logger.debug("Optimistic Lock Exception: Skipping PLUSAANTRAN with PLUSAANTRANID=" + plusAANTranID);          }
          // Another monitor claimed this row first, so the whole pass stops here rather than
          // skipping ahead; the next pulse reads the queue again.
          break;
        }

        MDataSet ds = MDataSet.readOnPK(iMO, "PLUSAANTran", plusAANTranID);

        // get id of plusaantran we're dealing with
        long plusAANTranId = ds.getId();

        String[] ids = new String[]{"" + ds.getLong("AssetId"), ds.getString("SiteId"), "C", "R"};

        // tenant id as served from the PlusAANTran
        int tenantId = VXMT.MTMode() ? ds.getInt("TenantId") : 0;

        MProgressLine mpl = new MProgressLine();
        mpl.start_stopWatch();

        VMStatusPool vmsp = (VMStatusPool) iMO.getSessionObject("VMStatusPool"); // get VMStatus
        VMStatus vms = vmsp.acquire();
        vmsc.setObject(vms);
        long vi = VMAsset.vindex(MDate.dateNow(iMO));
        try {

          V8ServiceRequestHandler.v8stat(
              iMO,
              false,
              'U',
              vms,
              vi,
              ids,
              0L,
              tenantId, 
              false,
              plusAANTranId, 
              VMConfigContext.RECREATE_EMPTIES.NO);
        }
        finally {
          // Returns the VMStatus to the pool even when v8stat throws, so pooled objects are not
          // leaked.
          vmsp.release(vms);
        }
      } catch (Exception e) {
        v8Logger.error("Exception during processing of PLUSAANTRAN with PLUSAANTRANID=" + plusAANTranID, e);

      } finally {
        // Runs whether processing succeeded or failed, so the next QUEUED row for the same asset
        // and site is moved to PENDING with priority 2 and the queue for that asset does not
        // stall; a row another monitor claimed first is left to that monitor to release.
        MDataSet qds = MDataSet.readOnWhere(
              iMO,
              "PLUSAANTran",
              "status='" + MDataString.toSQL(getBDIQueueStatus("QUEUED")) + "'"
                  + " and assetid=" + assetID
                  + " and siteid='" + MDataString.toSQL(siteID) + "'");

        if (qds != null && claimed) {
          qds.set("Status", getBDIQueueStatus("PENDING"));
          qds.set("ChangeDate", MDate.dateNow() );
          qds.set("Priority", 2L);

          qds.update$();
          iMO.commit();
        }

      }
    }

    // Releases every QUEUED row whose asset group has nothing INPROGRESS or PENDING, so queued
    // work the per-row release above did not reach still moves to PENDING with priority 2.
    String query = "update plusaantran set priority=2, status='" + MDataString.toSQL(getBDIQueueStatus("PENDING"))
        + "' where status='" + MDataString.toSQL(getBDIQueueStatus("QUEUED")) + "' "
        + "and not exists (select 1 from plusaantran b where b.topassetid=plusaantran.topassetid and b.siteid=plusaantran.siteid "
        + "and b.status in ('" + MDataString.toSQL(getBDIQueueStatus("INPROGRESS")) + "','" + MDataString.toSQL(getBDIQueueStatus("PENDING")) + "'))";
    iMO.update$(query);
    iMO.commit();

  }// of monitor()

  // returns the queue status value for the given max value from the synonym domain
  public String getBDIQueueStatus(String maxStatus) throws MException {
    // The status map is loaded once and cached for the life of this monitor, so later changes to
    // the synonym domain are not picked up until a new instance is created.
    if (bdiQueueStatuses == null) {
      loadBDIQueueStatuses();
    }
    // Returns null when the synonym domain has no row for the given max value.
    return bdiQueueStatuses.get(maxStatus);
  }

  public void loadBDIQueueStatuses() throws MException {
    bdiQueueStatuses = new HashMap<String, String>();
    MResultSet rs = null;
    try {
      rs = iMO.select("select maxvalue, value from synonymdomain where domainid='PLUSAANTRANSTATUS'");
      while (rs.next()) {
        bdiQueueStatuses.put(rs.getString(1), rs.getString(2));
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
  }
}
