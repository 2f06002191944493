package v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Trigger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mlib.MO;
import mlib.MResultSet;
import mlib.MStart;
import mlib.XDBConnection;
import vrex.VMStatusPool;

/**
 * The background workers, each driven for one pass the way its run() drives it, on a service of
 * their own: the fleet plus src/test/resources/workers.sql, the loader options on, and the
 * service's own writer and monitor threads idle so that only the tests run them.
 */
class WorkerTest {

	/**
	 * All tests of the class share this service and database, so a test that leaves rows others
	 * would see deletes them.
	 */
	private static MO mo;

	@BeforeAll
	static void start() throws Exception {
		try (Connection c = DriverManager.getConnection(Stand.url("v8work"), "sa", "")) {
			// The worker rows go in before Stand.start runs the fleet script on the same database.
			c.createStatement().execute("runscript from 'src/test/resources/workers.sql'");
		}
		// A writer idle for a day leaves the writer to the tests; the loaders are joined so their
		// data is in place before any test runs.
		mo = Stand.start("v8work", "V8-Options=OWO|OWT|OWJ|FLB", "Writer-Idle-Millisecs=86400000");
		for (String loader : new String[] {"VMOWO", "VMOWT", "VMOWJ", "VMFLB"})
			((Thread) mo.getSessionObject(loader)).join();
	}

	@AfterAll
	static void stop() throws Exception {
		V8Service.v7stop(mo);
	}

	// one test per worker

	@Test
	void monitorCompletesQueuedWork() throws Exception {
		// The complete row is 40 days old; the pending and queued rows are seconds old.
		tran(9001, 102, "COMPLETE", 40 * 86400);
		tran(9002, 102, "PENDING", 2);
		tran(9003, 102, "QUEUED", 1);
		monitorPass();
		// the old row is cleaned up; the pending row and then the queued one behind it are done
		assertEquals(List.of("9002 COMPLETE v8instance1", "9003 COMPLETE v8instance1"),
			rows("select plusaantranid||' '||status||' '||servername from plusaantran where plusaantranid between 9001 and 9003 order by 1"));
		assertEquals(List.of("INVALID"), rows("select status from plusaanbdistatus where assetid = 102 and currentconfig = 1 and inactivetime is null"));
	}

	@Test
	void globalUpdateAtStartAndOnPulse() throws Exception {
		MO vrex = Stand.start("v8vrex", "VREX-On-Start=Y");
		try {
			String done = "select assetid from plusaantran where createdby = 'BDI_V8' and status = 'COMPLETE' order by assetid";
			// every end item is updated once at the start, and once more on each pulse
			assertEquals(List.of("101", "102", "104"), Stand.rows(vrex, done));
			// vrex is private, so it is called by reflection; one call stands for one pulse.
			Method m = V8ServiceVREX.class.getDeclaredMethod("vrex");
			m.setAccessible(true);
			m.invoke(new V8ServiceVREX(vrex));
			assertEquals(List.of("101", "101", "102", "102", "104", "104"), Stand.rows(vrex, done));
		} finally {
			V8Service.v7stop(vrex);
		}
	}

	@Test
	void writerInsertsFollowUpJobOncePerOpenJob() throws Exception {
		String jobs = "select count(*) from maxasyncjob where jobname = 'PLUSABDI_CREATEPM' and plusaassetid = 101";
		// no wheel has a PM from master PM MPM-1, so each update of AC-1 queues the job for W-1
		update101AndDrain();
		assertEquals(1, mo.queryInt(jobs));
		assertEquals(List.of("ASSETNUM W-1", "SITEID S1"),
			rows("select p.name||' '||p.value from maxasyncjob j, maxasyncjobparam p where j.jobname = 'PLUSABDI_CREATEPM' and p.jobnum = j.jobnum order by p.name"));
		// the same job is not queued again while the first is open, and is once it is complete
		update101AndDrain();
		assertEquals(1, mo.queryInt(jobs));
		mo.update("update maxasyncjob set status = 'COMPLETE' where jobname = 'PLUSABDI_CREATEPM'");
		mo.commit();
		update101AndDrain();
		assertEquals(2, mo.queryInt(jobs));
	}

	@Test
	void writerRollsBackAFailedJob() throws Exception {
		// An item is an array of a key followed by statements run in order.
		String job = "insert into maxasyncjob (maxasyncjobid, jobnum, status) values (9201, 'BDI$9201', 'SUBMIT')";
		String param = "insert into maxasyncjobparam (maxasyncjobparamid, jobnum, name, value) values (9201, 'BDI$9201', 'ASSETNUM', '%s')";
		// a value too long for its column fails the parameter row after the job row; the next item commits
		write(new String[] {"K9201", job, String.format(param, "W".repeat(4001))});
		// This no-op update is only the next item the writer commits.
		write("update plusaantran set priority = priority where 1 = 0");
		assertEquals(List.of(), rows("select jobnum from maxasyncjob where maxasyncjobid = 9201"));
		// the job queued again is created
		write(new String[] {"K9201", job, String.format(param, "W-1")});
		assertEquals(List.of("ASSETNUM W-1"), rows("select p.name||' '||p.value from maxasyncjob j, maxasyncjobparam p where j.maxasyncjobid = 9201 and p.jobnum = j.jobnum"));
	}

	@Test
	void writerReleasesAJobCompletedDuringItsPass() throws Exception {
		String job = "insert into maxasyncjob (maxasyncjobid, jobnum, status) values (%d, 'BDI$%d', 'SUBMIT')";
		write(new String[] {"K9301", String.format(job, 9301, 9301)});
		write(String.format(job, 9302, 9302));
		updateQueueMap();
		// job 9301 (and any open one before it) completes between the pass's two reads of maxasyncjob; 9302 stays open
		mo.update("create trigger complete9301 before select on maxasyncjob call '" + Complete9301.class.getName() + "'");
		try {
			// The counter is static and survives earlier passes, so it is reset just before the
			// pass under test.
			Complete9301.reads = 0;
			updateQueueMap();
		} finally {
			mo.update("drop trigger complete9301");
		}
		// This pass sees 9301 complete and releases its key.
		updateQueueMap();
		// the key is released: queued again, the job is created
		write(new String[] {"K9301", String.format(job, 9303, 9303)});
		assertEquals(List.of("BDI$9303"), rows("select jobnum from maxasyncjob where maxasyncjobid = 9303"));
	}

	/** Completes the open jobs up to 9301 before the second read of maxasyncjob after reads is reset. */
	public static class Complete9301 implements Trigger {
		static int reads;

		@Override
		public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
			// The trigger fires before every select on maxasyncjob; only the second read after the
			// reset changes rows.
			if (++reads == 2)
				c.createStatement().executeUpdate("update maxasyncjob set status = 'COMPLETE' where maxasyncjobid <= 9301 and status not in ('COMPLETE', 'ERROR')");
		}
	}

	@Test
	void poolResyncAppliesChangesToIdleStatusObjects() throws Exception {
		VMStatusPool pool = (VMStatusPool) mo.getSessionObject("VMStatusPool");
		String av = "V8-Update-Config-AV:101;S1;x;y;FLTHRS";
		// An age of 0 resyncs every object; 86400000 ms is a day, which covers an object just
		// synced.
		pool.sync(0L);
		assertEquals("Meter=FLTHRS, life=105.5", ask(av));
		mo.update("insert into meterreading (meterreadingid, readingtype, delta, readingdate, assetnum, siteid, metername) values (971, 'Delta', 2, timestamp '2024-03-01 00:00:00', 'AC-1', 'S1', 'FLTHRS')");
		mo.commit();
		// an object synced within the resync age is left as it is
		pool.sync(86400000L);
		assertEquals("Meter=FLTHRS, life=105.5", ask(av));
		pool.sync(0L);
		// The delta reading of 2 takes life from 105.5 to 107.5.
		assertEquals("Meter=FLTHRS, life=107.5", ask(av));
	}

	@Test
	void loadersReportInValidation() throws Exception {
		// AC-1: inactive PM-1 with open WO-1, revised PM-2 with open WO-2, revised job plan of its
		// org and site with open WO-3, a locked log book with the aircraft grounded
		long run = run(ask("V8-Validate-Config:101;S1;C;R"));
		assertEquals(List.of("AOG", "OWJ 1301", "OWO 1201", "OWT 1202"), codes(run, 101));
	}

	@Test
	void syncReloadsWhatChangedRowsName() throws Exception {
		// after the start AC-2 gets an inactive PM with an open work order and a log book
		mo.update("insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status) values (1203, 'PM-3', 'AC-2', 'S1', 'O1', 'INACTIVE')");
		mo.update("insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, pmnum) values (1404, 'WO-4', 'AC-2', 'S1', 'O1', 'WAPPR', 'PM-3')");
		mo.update("insert into plusaflb (plusaflbid, flbnum, assetnum, siteid, status, acstatus) values (1502, 'FLB-2', 'AC-2', 'S1', 'ACTIVE', 'DRTS')");
		mo.commit();
		long run = run(ask("V8-Validate-Config:102;S1;C;R"));
		assertEquals(List.of("NAD", "OWO 1203"), codes(run, 101));
	}

	@Test
	void syncAddsRevisedJobPlanOfOrgAndSite() throws Exception {
		// after the start the wheel W-1 gets an open work order under a revised job plan of its org and site
		mo.update("insert into jobplan (jobplanid, jpnum, pluscrevnum, orgid, siteid, status) values (1311, 'JP-11', 2, 'O1', 'S1', 'ACTIVE')");
		mo.update("insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, jpnum, plusaisjprev) values (1411, 'WO-11', 'W-1', 'S1', 'O1', 'WAPPR', 'JP-11', 1)");
		mo.commit();
		assertTrue(wheelCodes().contains("OWJ 1311"));
	}

	// a cached entry whose row is gone is dropped when the wheel W-1 is next validated

	@Test
	void deletedPMDropsItsOrphanWorkOrder() throws Exception {
		dropped("OWO 1212", "delete from pm where pmuid = 1212",
			"insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status) values (1212, 'PM-12', 'W-1', 'S1', 'O1', 'INACTIVE')",
			"insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, pmnum) values (1412, 'WO-12', 'W-1', 'S1', 'O1', 'WAPPR', 'PM-12')");
	}

	@Test
	void movedOrphanWorkOrderIsDropped() throws Exception {
		dropped("OWO 1213", "update workorder set siteid = 'S2' where workorderid = 1413",
			"insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status) values (1213, 'PM-13', 'W-1', 'S1', 'O1', 'INACTIVE')",
			"insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, pmnum) values (1413, 'WO-13', 'W-1', 'S1', 'O1', 'WAPPR', 'PM-13')");
	}

	@Test
	void deletedWorkOrderOfRevisedPMIsDropped() throws Exception {
		dropped("OWT 1214", "delete from workorder where workorderid = 1414",
			"insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status) values (1214, 'PM-14', 'W-1', 'S1', 'O1', 'ACTIVE')",
			"insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, pmnum, plusaispmrev) values (1414, 'WO-14', 'W-1', 'S1', 'O1', 'WAPPR', 'PM-14', 1)");
	}

	@Test
	void deletedWorkOrderOfRevisedJobPlanIsDropped() throws Exception {
		dropped("OWJ 1315", "delete from workorder where workorderid = 1415",
			"insert into jobplan (jobplanid, jpnum, pluscrevnum, status) values (1315, 'JP-15', 2, 'ACTIVE')",
			"insert into workorder (workorderid, wonum, assetnum, siteid, orgid, status, jpnum, plusaisjprev) values (1415, 'WO-15', 'W-1', 'S1', 'O1', 'WAPPR', 'JP-15', 1)");
	}

	// the queue's rules

	@Test
	void queuedRowIsReleasedWhenNothingIsBusy() throws Exception {
		tran(9011, 101, "QUEUED", 1);
		monitorPass();
		// The first pass turns the queued row pending and raises its priority from 1 to 2; the
		// second completes it.
		assertEquals(List.of("PENDING 2"), rows("select status||' '||priority from plusaantran where plusaantranid = 9011"));
		monitorPass();
		assertEquals(List.of("COMPLETE"), rows("select status from plusaantran where plusaantranid = 9011"));
	}

	@Test
	void queuedRowIsReleasedWhileAnotherAssetIsBusy() throws Exception {
		// This row's asset is its own top asset, so it does not hold back asset 101.
		tran(9031, 102, "INPROGRESS", 1);
		tran(9032, 101, "QUEUED", 1);
		try {
			monitorPass();
			assertEquals(List.of("PENDING 2"), rows("select status||' '||priority from plusaantran where plusaantranid = 9032"));
		} finally {
			mo.update("delete from plusaantran where plusaantranid between 9031 and 9032");
			mo.commit();
		}
	}

	@Test
	void failedClaimEndsThePass() throws Exception {
		// the claim matches the rowstamp the pass read; a row without one, as if changed in
		// between, is not claimed
		tran(9021, 101, "PENDING", 3);
		mo.update("update plusaantran set rowstamp = null where plusaantranid = 9021");
		tran(9022, 102, "PENDING", 2);
		tran(9023, 101, "QUEUED", 1);
		mo.commit();
		try {
			monitorPass();
			// nothing is claimed, later rows wait for the next pass, the next queued row of the
			// skipped asset waits for the monitor that claims its row
			assertEquals(List.of("9021 PENDING", "9022 PENDING", "9023 QUEUED"),
				rows("select trim(plusaantranid||' '||status||' '||servername) from plusaantran where plusaantranid between 9021 and 9023 order by 1"));
		} finally {
			mo.update("delete from plusaantran where plusaantranid between 9021 and 9023");
			mo.commit();
		}
	}

	@Test
	void writerRetentionDeletesOldJobsOnly() throws Exception {
		// In H2, subtracting a number from a timestamp subtracts days, so with a retention of 30
		// the first job is old and the second is not.
		mo.update("insert into maxasyncjob (maxasyncjobid, jobnum, status, statusdate) values (9101, 'BDI$9101', 'COMPLETE', current_timestamp - 40), (9102, 'BDI$9102', 'COMPLETE', current_timestamp - 1)");
		mo.update("insert into maxasyncjobparam (maxasyncjobparamid, jobnum, name) values (9101, 'BDI$9101', 'ASSETNUM'), (9102, 'BDI$9102', 'ASSETNUM')");
		mo.commit();
		// This is a second MO on the same database, carrying the retention setting.
		MO w = new MStart(new String[] {"ini=" + Stand.ini("v8work", "v8-maxasyncjob-retention=30")}).iMO;
		XDBConnection.dbConn(w);
		new V8ServiceWriter(w);
		// The check follows the constructor directly, so the deletion runs there and not in run().
		assertEquals(List.of("BDI$9102"), rows("select jobnum from maxasyncjob where maxasyncjobid in (9101, 9102)"));
		// Parameter rows go with their job by jobnum.
		assertEquals(List.of("BDI$9102"), rows("select jobnum from maxasyncjobparam where maxasyncjobparamid in (9101, 9102)"));
	}

	// helpers

	/** Adds a transaction of an asset of site S1 (its own top asset), changed the given seconds ago. */
	private static void tran(long id, long assetId, String status, long secondsAgo) throws Exception {
		// The top asset is the asset itself; priority is always 1 and changedate is set back by
		// secondsAgo.
		mo.update$("insert into plusaantran (plusaantranid, assetid, siteid, orgid, status, priority, topassetid, changedate) values (?, ?, 'S1', 'O1', ?, 1, ?, ?)",
			new Object[] {id, assetId, status, assetId, new Date(System.currentTimeMillis() - secondsAgo * 1000)});
		mo.commit();
	}

	/** One pass of the queue monitor, as its run() makes it on each pulse. */
	private static void monitorPass() throws Exception {
		// The method is private; a new monitor is made for each pass.
		Method m = V8ServiceMonitor.class.getDeclaredMethod("monitor_catchException");
		m.setAccessible(true);
		m.invoke(new V8ServiceMonitor(mo));
	}

	/** Updates AC-1, then runs one cycle of the service's writer as its run() does. */
	private static void update101AndDrain() throws Exception {
		ask("V8-Update-Config:101;S1;C;R");
		V8ServiceWriter w = (V8ServiceWriter) mo.getSessionObject("V8ServiceWriter");
		Field queue = V8ServiceWriter.class.getDeclaredField("iQueue");
		queue.setAccessible(true);
		updateQueueMap();
		// op("Get") returns null once the queue is empty.
		for (Object o; (o = ((V8ServiceWriterQueue) queue.get(w)).op("Get")) != null;)
			write(o);
	}

	/** One queued item written by the service's writer, as its run() writes it. */
	private static void write(Object item) throws Exception {
		Method write = V8ServiceWriter.class.getDeclaredMethod("write", Object.class);
		write.setAccessible(true);
		write.invoke(mo.getSessionObject("V8ServiceWriter"), item);
	}

	/** One pass of the writer over the completed jobs, as its run() makes it before writing. */
	private static void updateQueueMap() throws Exception {
		Method update = V8ServiceWriter.class.getDeclaredMethod("updateQueueMap");
		update.setAccessible(true);
		update.invoke(mo.getSessionObject("V8ServiceWriter"));
	}

	/** A request as the listener hands it to the handler; the answer line. */
	private static String ask(String request) throws Exception {
		StringWriter sw = new StringWriter();
		new V8ServiceRequestHandler(mo, false, new PrintWriter(sw, true)).handleRequest_catchException(request);
		// trim drops the line end println adds.
		return sw.toString().trim();
	}

	/** The run id of a validation answer. */
	private static long run(String answer) {
		Matcher m = Pattern.compile("(\\d+);Status checked in [\\d.]+ seconds").matcher(answer);
		assertTrue(m.matches(), answer);
		return Long.parseLong(m.group(1));
	}

	/** The active codes, with their PM or job plan, a validation run mapped to a build position. */
	private static List<String> codes(long run, long buildId) throws Exception {
		// trim removes the trailing space a code without a pmuid leaves, as "AOG" does.
		return rows("select trim(map||' '||pmuid) from plusanbdimapping where runid = " + run + " and buildid = " + buildId + " and currentconfig = 0 and inactivetime is null order by map");
	}

	/** Adds the rows, sees the wheel's code, applies the change and sees the code gone. */
	private static void dropped(String code, String change, String... inserts) throws Exception {
		for (String insert : inserts)
			mo.update(insert);
		mo.commit();
		assertTrue(wheelCodes().contains(code));
		mo.update(change);
		mo.commit();
		assertFalse(wheelCodes().contains(code));
	}

	/** Validates AC-1; the codes of its wheel W-1 at build position 102. */
	private static List<String> wheelCodes() throws Exception {
		return codes(run(ask("V8-Validate-Config:101;S1;C;R")), 102);
	}

	private static List<String> rows(String sql) throws Exception {
		return Stand.rows(mo, sql);
	}
}
