package v8;

import mlib.MDataString;
import mlib.MException;
import mlib.MO;
import mlib.MResultSet;
import mlib.MStart;
import mlib.XDBConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background thread that drains a shared queue of SQL statements and async job batches, committing
 * each item on its own writer connection.
 */
public class V8ServiceWriter extends Thread {

  private static final Logger v8Logger = LogManager.getLogger(V8ServiceWriter.class);
  
  private MO iMO;
  private long iIdleMillisecs;   // Thread sleep timeout
  private V8ServiceWriterQueue iQueue;
  private String iCompStatuses;  // String for SQL 'where' statement looking for synonymdomain statuses for 'completed' async jobs
  private V8ServiceWriterMap iV8ServiceWriterMap; // Maps queued job keys to the MaxAsyncJob ids created for them
  private long iAsyncJobId;  // Minimum jobid from maxasyncjob table that is not in a completed status
  
  public V8ServiceWriter(MO mo) throws MException {
    if (!mo.hasDBConnection())
      throw new MException("[V8ServiceWriter] Exception: no database connection");
    // Builds a separate MO from the same ini, so writes commit independently of the caller's
    // connection.
    iMO = new MStart(new String[]{"ini=" + mo.getArg("Ini")}).iMO;
    String maximoUserName = XDBConnection.getLogin(iMO)[2];
    XDBConnection dbc = mo.getDBConnection();
    XDBConnection.DBProductName dbp = dbc.getDBProductName();
    String connect = dbc.getConnect();
    String userName = dbc.getUserName();
    String password = dbc.getPassword();
    String schemaName = mo.getArg("xdb-schema-name","MAXIMO");
    // Reconnects with the caller's credentials but against the configured schema, defaulting to
    // MAXIMO.
    dbc = XDBConnection.dbConn(dbp,schemaName,connect,userName,password);
    iMO.setDBConnection(dbc);
    // When the login differs from the database user, the schema is used on behalf of the login
    // user instead.
    if (!userName.equalsIgnoreCase(maximoUserName))
        iMO.setACMSchemaForUse(schemaName,maximoUserName);
    else
        iMO.setACMSchemaForUse(schemaName,userName);
    v8Logger.info( "Connected to database for writing as " + userName.toUpperCase() );
    
    // Delete async jobs
    int asyncRetentionPeriod = Integer.parseInt(mo.getArg("v8-maxasyncjob-retention", "0"));
    // A negative retention skips the cleanup, zero deletes every BDI$ job, and a positive value
    // keeps jobs newer than that many days.
    if (asyncRetentionPeriod >= 0) {
      String retentionWhere = "";
      if (asyncRetentionPeriod > 0) {
        boolean isDB2 = iMO.getDBConnection().isDB2();
        // With 30 the clause becomes "and statusdate <= (select (current_timestamp - 30) from
        // dummy_table)"; DB2 needs the " days" unit appended.
        retentionWhere = " and statusdate <= (select (current_timestamp - " + asyncRetentionPeriod;
        if (isDB2) {
          retentionWhere += " days";
        }
        retentionWhere += ") from dummy_table)";
      }
      try {
        iMO.update("delete from maxasyncjob where jobnum like 'BDI$%'" + retentionWhere);
        // Parameter and message rows are deleted only after their parent jobs are gone, so the
        // order of these deletes matters.
        iMO.update("delete from maxasyncjobparam where jobnum like 'BDI$%' and not exists (select 1 from maxasyncjob where maxasyncjob.jobnum = maxasyncjobparam.jobnum)");
        iMO.update("delete from maxasyncjobmsg where jobnum like 'BDI$%' and not exists (select 1 from maxasyncjob where maxasyncjob.jobnum = maxasyncjobmsg.jobnum)");
        iMO.commit();
      } catch (Exception e) {
        v8Logger.error("Error", e);
        // Ignore
      } finally {
        // Commits even after a failure, so a partial delete is kept and startup continues.
        iMO.commit();
      }

    }
    
    // Initialize V8ServiceWriterMap and other values
    iIdleMillisecs = Long.parseLong(mo.getArg("Writer-Idle-Millisecs","1000"));
    iQueue = new V8ServiceWriterQueue();
    MResultSet rs = iMO.select("select value from synonymdomain where domainid = 'ASYNCJOBSTATUS'" + 
                                "   and maxvalue in ('COMPLETE', 'ERROR')");
    while (rs.next()) {
      // Builds a quoted, comma separated list such as 'A','B'. If no statuses match it stays null,
      // and the later "in (null)" queries match no rows.
      iCompStatuses = (iCompStatuses == null ? "" : iCompStatuses + ",") + "'" + MDataString.toSQL(rs.getString(1)) + "'";
    }
    rs.close();
    iV8ServiceWriterMap = new V8ServiceWriterMap();
    // Must run after the map is created because it may clear it.
    setMaxAsyncJobId();
  }

  public void run() {
    while (!isInterrupted()) {
      try {
        // Sleeps before each drain, so new items wait up to iIdleMillisecs before being written.
        Thread.sleep(iIdleMillisecs);
        // Releases keys of completed jobs first, so a key queued again after its job completed
        // creates a new job.
        updateQueueMap();
        while (true) {
          Object obj = iQueue.op("Get");
          if (obj == null)
            break;
          write(obj);
        }
      } catch (InterruptedException e) {
        interrupt(); // restore the flag so the loop ends
      } catch (Exception e) {
        v8Logger.error("Error during V8ServiceWriter", e);
      }
    }
    // The thread's own connection ends with it; a stopped writer is not started again.
    try {
      iMO.getDBConnection().getDBConn().close();
    } catch (Exception e) {
      v8Logger.error("Error", e);
    }
  }

  /**
   * Empty hook; the thread needs no periodic pulse.
   */
  public void v7pulse() {
  }

  public void v7stop() {
    interrupt();
  }

  /**
   * updateQueueMap - Get list of completed ASync jobs from 'maxasyncjob' by ID and remove them from the Map.
   *                - Find minimum ASync job ID which is not complete and set iAsyncJobId.
   */
  private void updateQueueMap() throws MException {
    // Scanning starts at the lowest id still open, so completed jobs below it are not read again.
    // The next start is taken before the scan, so a job completing during the scan is still at or
    // above it.
    long asyncJobId = iAsyncJobId;
    setMaxAsyncJobId();
    MResultSet rs = iMO.select("select maxasyncjobid " +
                                " from maxasyncjob where maxasyncjobid >= " + asyncJobId + 
                                "   and status in (" + iCompStatuses + ")");
    while (rs.next()) {
      iV8ServiceWriterMap.remove(rs.getLong(1));
    }
    rs.close();
  }
  
  /**
   * setMaxAsyncJobId - Set iAsyncJobId to the minimum MaxAsyncJob id not in a completed status.
   *                  - If none found, then clear iV8ServiceWriterMap.
   */
  private void setMaxAsyncJobId() throws MException {
    iAsyncJobId = iMO.queryLong("select min(maxasyncjobid) " +
                                 " from maxasyncjob where status not in (" + iCompStatuses + ")");
    // A zero result, meaning no open job, drops every key; all jobs are treated as completed.
    if (iAsyncJobId == 0) {
      iV8ServiceWriterMap.clear();
    }
  }
  
  /**
   * Static entry point that looks up the writer registered in the session; it fails if none is
   * registered.
   */
  public static void add(MO mo, Object obj) throws MException {
    ((V8ServiceWriter)mo.getSessionObject("V8ServiceWriter")).add(obj);
  }
  
  /**
   * add - add SQL statement or async job to queue
   */
  public void add(Object obj) {
      iQueue.op("Add",obj);
  }
  
  /**
   * write - executes a queued SQL statement or async job.
   * 
   * Input Object can be a String representing an SQL statement or a String array whose first element is the job key
   * and whose second and subsequent elements are SQL statements for the same Async Job
   */
  private void write(Object obj) {
    // Failures are logged and the item is dropped, with no retry.
    try {
      if (obj instanceof String[]) {
        async((String[])obj);
      } else
      if (obj instanceof String) {
        iMO.update((String)obj);
      }
      // Objects that are neither String nor String[] are ignored, apart from this commit.
      iMO.commit();
    } catch (MException e) {
      v8Logger.error("Error: " + e);
      try {
        // Drops what the failed item left pending, so the next item's commit does not persist it.
        iMO.getDBConnection().getDBConn().rollback();
      } catch (Exception re) {
        v8Logger.error("Error: " + re);
      }
    }
  }

  /**
   * async - Processes an Async job.
   */
  private void async(String[] arr) throws MException {
    // Needs at least the key and the statement that inserts the maxasyncjob row.
    if (arr.length < 2) {
      throw new MException("[V8ServiceWriter][Async] Input data error");
    }
    String key = arr[0];  // The job key
    long asyncJobId = iV8ServiceWriterMap.getFW(key);  // Forward lookup: key to AsyncJobId
    // The key still maps to a job that is not complete, so the duplicate request is skipped.
    if (asyncJobId != 0)
      return;   // Already done
    //
    // Add maxasyncjob to create the new jobid
    //
    iMO.update(arr[1]);
    // Reads the identity generated by arr[1]; the remaining statements must not insert into
    // MaxAsyncJob before this call.
    asyncJobId = iMO.currIdentity("MaxAsyncJob");
    //
    // Add maxasyncjobparam, maxasyncjobmsg, etc. using new jobid
    //
    for (int i = 2; i < arr.length; i++) {
      iMO.update(arr[i]);
    }
    
    // Commit Async jobid and other stuff
    iMO.commit();
    // Recorded once committed: a job that failed is rolled back by write and may be created again.
    iV8ServiceWriterMap.put(key,asyncJobId);
  }

}
