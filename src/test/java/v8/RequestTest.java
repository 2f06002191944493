package v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Trigger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import mlib.MO;
import mlib.MResultSet;
import vrex.VMCacheSelect;

/**
 * The validation requests on the fleet of src/test/resources/fleet.sql: AC-1 (asset 101) is
 * complete, AC-2 (asset 102) has its mandatory wheel position (build 102) empty, ENG-1 (asset 104)
 * sits in AC-1's installed-item position (build 103).
 */
class RequestTest {

	/**
	 * Started on first use and shared by every test that calls src(); stopSrc stops it.
	 */
	private static MO iSrc;
	private static Path iLogs;

	/** A service of its own with the SRC option (system views) and a V8-Logs folder (traces). */
	private static synchronized MO src() throws Exception {
		// synchronized so that tests run in parallel start at most one such service.
		if (iSrc == null) {
			iLogs = Files.createTempDirectory("v8logs");
			iSrc = Stand.start("v8src", "V8-Options=SRC", "V8-Logs=" + iLogs);
		}
		return iSrc;
	}

	private static MO iEcp;

	/**
	 * A service of its own with the ECP option (event due fields), on the fleet plus a 30-day PM
	 * of AC-1 whose reviewed event has no due fields yet.
	 */
	private static synchronized MO ecp() throws Exception {
		if (iEcp == null) {
			// The rows go in before the service starts, so they are present when it loads.
			try (Connection c = DriverManager.getConnection(Stand.url("v8ecp"), "sa", "")) {
				c.createStatement().execute("insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status, frequency, frequnit, plusaintaction) values (1801, 'PM-D', 'AC-1', 'S1', 'O1', 'ACTIVE', 30, 'DAYS', 'INTERVAL')");
				// With the 30-day frequency this event falls due on 2024-01-01 + 30 days =
				// 2024-01-31, which dateEventGetsItsFirstDueFields expects.
				c.createStatement().execute("insert into plusalfevent (plusalfeventid, assetid, siteid, pmuid, activedate, duecountoffset, activedatereviewed) values (1901, 101, 'S1', 1801, timestamp '2024-01-01 00:00:00', 0, 1)");
			}
			iEcp = Stand.start("v8ecp", "V8-Options=ECP");
		}
		return iEcp;
	}

	@AfterAll
	static void stopSrc() throws Exception {
		// Only the services these fields hold are stopped here; the one of Stand.service() is left
		// running.
		if (iSrc != null)
			V8Service.v7stop(iSrc);
		if (iEcp != null)
			V8Service.v7stop(iEcp);
	}

	// one test per request

	@Test
	void validateConfig() throws Exception {
		MO mo = Stand.service();
		// Validate-Config keeps its row under currentconfig 0; the current-config and update
		// requests use 1.
		assertEquals("OK", status(mo, run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R")), 301, 0));
	}

	@Test
	void validateCurrentConfig() throws Exception {
		MO mo = Stand.service();
		assertEquals("OK", status(mo, run(Stand.ask(mo, "V8-Validate-Current-Config:101;S1")), 301, 1));
		assertEquals("COMPLETE", lastTran(mo, 101));
	}

	@Test
	void validateSystem() throws Exception {
		MO mo = src();
		// the system view holds the airframe and its wheel only, not the engine position
		long run = run(Stand.ask(mo, "V8-Validate-System:101;S1;303"));
		assertEquals(List.of("101", "103"), assets(mo, run));
		// The same asset validated in full also reaches the engine, 104.
		assertEquals(List.of("101", "103", "104"), assets(mo, run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R"))));
	}

	@Test
	void updateConfig() throws Exception {
		MO mo = Stand.service();
		long run = run(Stand.ask(mo, "V8-Update-Config:102;S1;C;R"));
		assertEquals("COMPLETE", lastTran(mo, 102));
		// Status and codes are read for the run the update reported.
		assertEquals("INVALID", status(mo, run, 301, 1));
		assertTrue(codes(mo, run, 102).contains("SEI"));
		// the end item keeps its configuration
		assertEquals(List.of("1 301 401"), Stand.rows(mo, "select plusamodelid||' '||plusaconfigid||' '||plusarevisionid from asset where assetid = ?", 102));
		// Exactly one active configuration row remains, the primary one for 301.
		assertEquals(List.of("301 1"), Stand.rows(mo, "select configid||' '||isprimary from plusasaeiconfig where assetid = ? and offtime is null", 102));
		// the writer inserts the follow-ups: the work order job and the empty wheel position
		assertTrue(poll(mo, "select count(*) from maxasyncjob where plusaassetid = 102 and jobname = 'PLUSABDI_CREATESEIWO'"));
		assertTrue(poll(mo, "select count(*) from plusasaonoff where parentassetid = 102 and assetid is null and lcn = 'A10' and offtime is null"));
	}

	@Test
	void updateConfigOfEndItemWithoutConfigRow() throws Exception {
		MO mo = ecp();
		// AC-3's asset row names configuration 301, but it has no configuration row yet
		mo.update("insert into asset (assetuid, assetid, siteid, orgid, assetnum, plusaconfigid, plusamodelid, plusarevisionid, plusacatid, serialnum, itemsetid, status) values (1106, 106, 'S1', 'O1', 'AC-3', 301, 1, 401, 1001, 'SN-AC3', 'IS1', 'OPERATING')");
		mo.commit();
		// The configuration is given as 301 rather than C.
		long run = run(Stand.ask(mo, "V8-Update-Config:106;S1;301;R"));
		assertEquals("INVALID", status(mo, run, 301, 1));
		// The update creates the missing configuration row, as primary.
		assertEquals(List.of("301 1"), Stand.rows(mo, "select configid||' '||isprimary from plusasaeiconfig where assetid = ? and offtime is null", 106));
	}

	@Test
	void globalUpdate() throws Exception {
		MO mo = Stand.service();
		// Only transactions above this id belong to the global updates.
		long before = mo.queryLong("select max(plusaantranid) from plusaantran");
		int ends = mo.queryInt(VMCacheSelect.SQL(mo, "EndItemCount"));
		int others = mo.queryInt(VMCacheSelect.SQL(mo, "NonEndItemCount"));
		// A regular expression: "[newline]" is matched literally and the timings may be any
		// decimal.
		String counts = "End-Items updates - " + ends + " in [\\d.]+ seconds\\[newline\\]Non-End-Items updates - " + others + " in [\\d.]+ seconds";
		List<String> a = Stand.ask(mo, "V8-Update-Config:G", "V8-Update-Config-AV:G");
		assertTrue(a.get(0).matches(counts), a.get(0));
		assertTrue(a.get(1).matches(counts), a.get(1));
		// Each fleet asset named here must have a completed transaction from these updates.
		assertEquals(List.of("101", "102", "104"), Stand.rows(mo, "select distinct assetid from plusaantran where plusaantranid > ? and assetid in (101, 102, 104) and status = 'COMPLETE' order by assetid", before));
	}

	@Test
	void meterLife() throws Exception {
		MO mo = Stand.service();
		// AC-1: 100 at its anchor plus a delta of 5.5; ENG-1: 50 plus the 5.5 flown while installed in AC-1
		assertEquals(List.of("Meter=FLTHRS, life=105.5", "Meter=FLTHRS, life=55.5"),
			Stand.ask(mo, "V8-Update-Config-AV:101;S1;x;y;FLTHRS", "V8-Update-Config-AV:104;S1;x;y;FLTHRS"));
	}

	@Test
	void initializeCache() throws Exception {
		MO mo = Stand.service();
		// [Cyan], [Bold] and [Off] are markup in the answer and are matched literally.
		String a = Stand.ask(mo, "V8-Initialize-Cache").get(0);
		assertTrue(a.matches("\\[V8ServiceRequestHandler\\] \\[Cyan\\]Initialized in \\[Bold\\][\\d.]+\\[Off\\]\\[Cyan\\] seconds\\[Off\\]"), a);
		// A validation after reinitializing must still yield a run id.
		run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R"));
	}

	@Test
	void pathCompiler() throws Exception {
		MO mo = Stand.service();
		assertEquals(List.of("V8-Run-Path-Compiler: OK"), Stand.ask(mo, "V8-Run-Path-Compiler"));
		// the engine model is reached through the airframe's installed-item position 103
		assertEquals(List.of("0", "1"), Stand.rows(mo, "select length from plusacmpath where modelid = ? and active = 1 order by length", 2));
		assertEquals(List.of("1 <103> 103"), Stand.rows(mo, "select s.step||' '||s.pathsteps||' '||s.buildid from plusacmpath p, plusacmstep s where p.modelid = ? and s.pathid = p.plusacmpathid", 2));
		assertEquals(List.of("0"), Stand.rows(mo, "select length from plusacmpath where modelid = ? and active = 1", 1));
	}

	@Test
	void syncSeesChanges() throws Exception {
		// one status object, so that every request sees the cache the sync brought up to date
		MO mo = Stand.start("v8sync", "V8-Cache-Pool-Control=400/1/1");
		try {
			String av = "V8-Update-Config-AV:101;S1;x;y;FLTHRS";
			// This first answer loads the cache before the new reading is added.
			assertEquals(List.of("Meter=FLTHRS, life=105.5"), Stand.ask(mo, av));
			mo.update("insert into meterreading (meterreadingid, readingtype, delta, readingdate, assetnum, siteid, metername) values (962, 'Delta', 2, timestamp '2024-03-01 00:00:00', 'AC-1', 'S1', 'FLTHRS')");
			mo.commit();
			// the meter request reads the cache, which only a sync brings up to date
			assertEquals(List.of("Meter=FLTHRS, life=105.5", "V8-Sync: OK", "Meter=FLTHRS, life=107.5"), Stand.ask(mo, av, "V8-Sync", av));
			// the wheel removed from AC-1 leaves its mandatory position empty at the next validation;
			// an asset built in the same second as a change counts as current, hence the pause
			Thread.sleep(1100);
			mo.update("update plusasaonoff set offtime = timestamp '2024-04-01 00:00:00' where plusasaonoffid = 901");
			mo.commit();
			long run = run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R"));
			// The run id is read back from the answer; wheel build 102 must carry SMM.
			assertEquals("INVALID", status(mo, run, 301, 0));
			assertTrue(codes(mo, run, 102).contains("SMM"));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void validateSystemNotOfTheModel() throws Exception {
		// 302 is the engine's variant, not a system of the airframe
		assertTrue(Stand.ask(src(), "V8-Validate-System:101;S1;302").get(0).contains("[VMStatus][VFBOM] Error: no system 302 for ModelId 1"));
	}

	@Test
	void dateEventGetsItsFirstDueFields() throws Exception {
		MO mo = ecp();
		run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R"));
		// due 30 days after its active date
		assertTrue(poll(mo, "select count(*) from plusalfevent where plusalfeventid = 1901 and calcduedate = timestamp '2024-01-31 00:00:00' and dateduecalc is not null"));
	}

	@Test
	void syncKeepsTechnicalRecordsCurrent() throws Exception {
		MO mo = Stand.start("v8trsync", "V8-Cache-Pool-Control=400/1/1");
		try {
			// TR-9 and TR-10 both put the wheel position (build item 12) out of use since 2020
			mo.update("update plusacmmodel set validatetr = 1 where plusacmmodelid = 1");
			mo.update("insert into plusatr (plusatrid, publication, status) values (9, 'TR-9', 'ACTIVE'), (10, 'TR-10', 'ACTIVE')");
			mo.update("insert into plusatrbuilditem (plusatrbuilditemid, trid, builditemid, inoperativedate) values"
				+ " (91, 9, 12, timestamp '2020-01-01 00:00:00'), (92, 10, 12, timestamp '2020-01-01 00:00:00')");
			mo.update("insert into plusatrmodel (trid, modelid) values (9, 1), (10, 1)");
			// Both records bind wheel build 102 under configuration 301.
			mo.update("insert into plusatrbuild (trid, buildid, configid) values (9, 102, 301), (10, 102, 301)");
			assertEquals(List.of("Position is not allowed by technical records: TR-9, TR-10"), wheelFindingsAfterSync(mo));
			// once TR-9 is superseded, TR-10 alone rules the position out
			mo.update("update plusatr set status = 'SUPERSEDED' where plusatrid = 9");
			assertEquals(List.of("Position is not allowed by technical records: TR-10"), wheelFindingsAfterSync(mo));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void syncLoadsTechnicalRecordMadeActive() throws Exception {
		// TR-11, not yet active when the service starts, takes the wheel's part out of use since 2020
		try (Connection c = DriverManager.getConnection(Stand.url("v8trpnr"), "sa", "")) {
			// Without a status the record is not active when the service starts.
			c.createStatement().execute("insert into plusatr (plusatrid, publication) values (11, 'TR-11')");
			c.createStatement().execute("insert into plusatrcat (plusatrcatid, trid, pnrexpression, inoperativedate) values (111, 11, 'WHEEL-PN', timestamp '2020-01-01 00:00:00')");
			c.createStatement().execute("insert into plusatrmodel (trid, modelid) values (11, 1)");
			c.createStatement().execute("insert into plusatrbuild (trid, buildid, catid, configid) values (11, 102, 1002, 301)");
		}
		MO mo = Stand.start("v8trpnr", "V8-Cache-Pool-Control=400/1/1");
		try {
			mo.update("update plusacmmodel set validatetr = 1 where plusacmmodelid = 1");
			// Made active only after the service has loaded, so only the sync can pick it up.
			mo.update("update plusatr set status = 'ACTIVE' where plusatrid = 11");
			assertEquals(List.of("Part is not allowed by technical records: TR-11"), wheelFindingsAfterSync(mo));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void syncAppliesRowsScannedBeforeAFailure() throws Exception {
		MO mo = Stand.start("v8syncfail", "V8-Cache-Pool-Control=400/1/1");
		try {
			String av = "V8-Update-Config-AV:101;S1;x;y;FLTHRS";
			assertEquals(List.of("Meter=FLTHRS, life=105.5"), Stand.ask(mo, av));
			mo.update("insert into meterreading (meterreadingid, readingtype, delta, readingdate, assetnum, siteid, metername) values (962, 'Delta', 2, timestamp '2024-03-01 00:00:00', 'AC-1', 'S1', 'FLTHRS')");
			// the tickets, scanned after the assets, cannot be read during the sync
			mo.update("create trigger noticket before select on ticket call '" + Unreadable.class.getName() + "'");
			mo.commit();
			// The sync reports OK although the ticket scan fails.
			assertEquals(List.of("V8-Sync: OK"), Stand.ask(mo, "V8-Sync"));
			mo.update("drop trigger noticket");
			// The reading, scanned before the failure, must be in the cache: 105.5 + 2 = 107.5.
			assertEquals(List.of("Meter=FLTHRS, life=107.5"), Stand.ask(mo, av));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	/** Fails every read of its table. */
	public static class Unreadable implements Trigger {
		@Override
		public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
			// Throwing ends the select that fired the trigger, and with it the scan of the table.
			throw new SQLException("table cannot be read");
		}
	}

	@Test
	void syncLooksUpKeysHoldingAQuote() throws Exception {
		try (Connection c = DriverManager.getConnection(Stand.url("v8syncquote"), "sa", "")) {
			// In SQL the doubled quote stands for one, so the asset number is O'NEIL-1.
			c.createStatement().execute("insert into asset (assetuid, assetid, siteid, orgid, assetnum, plusaconfigid, plusacatid, serialnum, itemsetid, status) values (1108, 108, 'S1', 'O1', 'O''NEIL-1', 0, 1002, 'SN-W3', 'IS1', 'OPERATING')");
			c.createStatement().execute("insert into assetmeter (assetmeterid, assetnum, siteid, metername, active, plusaanchordate, plusaanchorcount, average) values (953, 'O''NEIL-1', 'S1', 'FLTHRS', 1, timestamp '2024-01-01 00:00:00', 10, 0)");
		}
		MO mo = Stand.start("v8syncquote", "V8-Cache-Pool-Control=400/1/1");
		try {
			String av = "V8-Update-Config-AV:108;S1;x;y;FLTHRS";
			// Anchor count 10 and no readings give 10.0; the delta of 1 then gives 11.0.
			assertEquals(List.of("Meter=FLTHRS, life=10.0"), Stand.ask(mo, av));
			mo.update("insert into meterreading (meterreadingid, readingtype, delta, readingdate, assetnum, siteid, metername) values (963, 'Delta', 1, timestamp '2024-03-01 00:00:00', 'O''NEIL-1', 'S1', 'FLTHRS')");
			mo.commit();
			assertEquals(List.of("V8-Sync: OK", "Meter=FLTHRS, life=11.0"), Stand.ask(mo, "V8-Sync", av));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void traceSwitch() throws Exception {
		MO mo = src();
		// " -trace" after the args switches tracing on for this request.
		run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R -trace"));
		StringBuilder sb = new StringBuilder();
		// Every file in the src service's logs folder is read and joined.
		for (Path f : Files.list(iLogs).toList())
			sb.append(Files.readString(f));
		assertTrue(sb.toString().startsWith("Trace starting..."), sb.toString());
		assertTrue(sb.toString().contains("[XF] Position B$102 is valid"), sb.toString());
	}

	@Test
	void tenantSwitch() throws Exception {
		MO mo = Stand.start("v8tenant");
		try {
			// the fleet's rows are of tenant 0, so under tenant 7 the asset has no meter
			assertEquals(List.of("Meter=FLTHRS, life=0.0"), Stand.ask(mo, "V8-Update-Config-AV:101;S1;x;y;FLTHRS -tenant:7"));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	// the outcomes the requests rest on

	@Test
	void findingsNameTheirPosition() throws Exception {
		MO mo = Stand.service();
		long run = run(Stand.ask(mo, "V8-Validate-Config:102;S1;C;R"));
		assertEquals("INVALID", status(mo, run, 301, 0));
		assertTrue(codes(mo, run, 102).contains("SMM"));
		// before its wheel was installed (2024-01-01) AC-1 lacked it too
		run = run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R;20230601000000"));
		assertEquals("INVALID", status(mo, run, 301, 0));
		assertTrue(codes(mo, run, 102).contains("SMM"));
		// the wheel position's rule is exclusive to configuration 301
		run = run(Stand.ask(mo, "V8-Validate-Config:101;S1;303;R"));
		// The row is kept under the configuration asked for, 303.
		assertEquals("INVALID", status(mo, run, 303, 0));
		assertTrue(codes(mo, run, 102).contains("BMR"));
		// VEX form: model, configuration, tree with the code on the wheel's line, and the code counts
		List<String> a = Stand.ask(mo, "V8-Set-VEX-Response-Mode", "V8-Validate-Config:102;S1;C;R");
		// a.get(0) answers the mode switch, so the validation's answer is a.get(1).
		assertTrue(a.get(1).startsWith("[V8] [Cyan]Model Name:[Off] AIRFRAME[newline][V8] [Cyan]Configuration:[Off] AIRFRAME-V1 * Rev:1"), a.get(1));
		assertTrue(a.get(1).contains("[Cyan][Bold]WHEEL[Off] - [Yellow][Bold]SMM[Off]"), a.get(1));
		assertTrue(a.get(1).contains("Reported BDI Codes [Off][Bold][Red]1[Off]"), a.get(1));
	}

	@Test
	void endItemBeforeItsInstall() throws Exception {
		// Passing means run() found a status line rather than an error in the answer.
		MO mo = Stand.service();
		// ENG-1 is installed in AC-1 since 2023-01-01; in 2022 it is an uninstalled end item
		run(Stand.ask(mo, "V8-Validate-Config:104;S1;C;R;20220601000000"));
	}

	@Test
	void unchangedStatusKeepsRowsOfItsSeq() throws Exception {
		// A service of its own, so other tests' runs leave no rows for it.
		MO mo = Stand.start("v8status");
		try {
			long run = run(Stand.ask(mo, "V8-Update-Config:101;S1;C;R"));
			// active rows of ENG-1 from another run: at its position (seq 000100030001), not stale;
			// at another one, stale
			mo.update("insert into plusaanbdistatus (plusaanbdistatusid, narrative, assetid, siteid, orgid, currentconfig, modelid, configid, revision, status) values"
				+ " (9901, '77+000100030001', 104, 'S1', 'O1', 1, 2, 302, 1, 'OK'), (9902, '77+00010002', 104, 'S1', 'O1', 1, 2, 302, 1, 'OK')");
			mo.commit();
			// An unchanged status gives back the same run id.
			assertEquals(run, run(Stand.ask(mo, "V8-Update-Config:101;S1;C;R")));
			assertEquals(List.of("9901"), Stand.rows(mo, "select plusaanbdistatusid from plusaanbdistatus where plusaanbdistatusid in (9901, 9902) and inactivetime is null"));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void mistakesGiveErrorLines() throws Exception {
		MO mo = Stand.service();
		assertTrue(Stand.ask(mo, "V8-Validate-Config:101;S1;999;R").get(0).contains("[VMConfigContext] Error: invalid PLUSACMConfigId: 999"));
		assertTrue(Stand.ask(mo, "V8-Validate-Config:101;S1;C").get(0).contains("[VL] Error: insufficient args for V8-Validate-Config"));
		assertTrue(Stand.ask(mo, "V8-Validate-System:101;S1").get(0).contains("[VS] Error: insufficient args for V8-Validate-System"));
		long before = mo.queryLong("select max(plusaantranid) from plusaantran");
		assertTrue(Stand.ask(mo, "V8-Update-Config:101;S1;C").get(0).contains("[VU] Error: insufficient args for V8-Update-Config"));
		// A request rejected for its args must not create a transaction.
		assertEquals(before, mo.queryLong("select max(plusaantranid) from plusaantran"));
	}

	@Test
	void updateTransactionPaths() throws Exception {
		MO mo = Stand.service();
		// an asset already in progress is skipped
		long busy = V8Service.insertPlusAANTranInprogress(mo, 102, "S1");
		try {
			assertEquals(List.of("null"), Stand.ask(mo, "V8-Update-Config:102;S1;C;R"));
		} finally {
			// Completing it in finally keeps later updates of 102 from being skipped.
			V8Service.updatePlusAANTranComplete(mo, busy, 0);
		}
		// a failed update ends in ERROR with its long description
		assertTrue(Stand.ask(mo, "V8-Update-Config:101;S1;999;R").get(0).contains("invalid PLUSACMConfigId: 999"));
		// The failed update still ends its transaction, as ERROR.
		assertEquals("ERROR", lastTran(mo, 101));
		assertTrue(Stand.rows(mo, "select ldtext from longdescription where ldownertable = 'PLUSAANTRAN' and ldkey = (select max(plusaantranid) from plusaantran where assetid = ?)", 101).get(0).contains("invalid PLUSACMConfigId: 999"));
	}

	@Test
	void starterContextFailureEndsItsTransaction() throws Exception {
		MO mo = Stand.start("v8starter");
		try {
			// a seat of a part that no build item takes: no starter configuration can be built
			mo.update("insert into plusacacat (plusacacatid, item, part, rev, cyclesperday, itemsetid) values (1004, 'SEAT-PN', 'SEAT-PN', '1', 0, 'IS1')");
			mo.update("insert into asset (assetuid, assetid, siteid, orgid, assetnum, plusaconfigid, plusacatid, itemsetid, status) values (1107, 107, 'S1', 'O1', 'SEAT-1', 0, 1004, 'IS1', 'OPERATING')");
			mo.commit();
			String warning = "[V8ServiceRequestHandler][V8Stat][WARNING] mlib.MException: AssetId '107', CatId '1004' has no PLUSACMXCat reference";
			// the second update is not skipped as busy
			assertEquals(List.of(warning, warning), Stand.ask(mo, "V8-Update-Config:107;S1;C;R", "V8-Update-Config:107;S1;C;R"));
			assertEquals("ERROR", lastTran(mo, 107));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	// helpers

	/** The run id of a non-VEX validation answer. */
	private static long run(List<String> answer) {
		// String.valueOf turns a null answer into "null", so the assert fails with a message
		// instead of a NullPointerException.
		Matcher m = Pattern.compile("(\\d+);Status checked in [\\d.]+ seconds").matcher(String.valueOf(answer.get(0)));
		assertTrue(m.matches(), String.valueOf(answer));
		return Long.parseLong(m.group(1));
	}

	/**
	 * The status of the top asset's active row in a run for its configuration and current-config
	 * flag. A run id stays with an asset, so the rows of earlier validations share it.
	 */
	private static String status(MO mo, long run, long configId, int currentConfig) throws Exception {
		// Exactly one active row must match; the top asset's narrative is the run id plus "+0001".
		List<String> s = Stand.rows(mo, "select status from plusaanbdistatus where narrative = ? and configid = ? and currentconfig = ? and inactivetime is null", run + "+0001", configId, currentConfig);
		assertEquals(1, s.size(), s.toString());
		return s.get(0);
	}

	/** The assets of a run's active status rows. */
	private static List<String> assets(MO mo, long run) throws Exception {
		// The "+" in the pattern keeps run 7 from matching rows of run 77.
		return Stand.rows(mo, "select assetid from plusaanbdistatus where narrative like ? and inactivetime is null order by assetid", run + "+%");
	}

	/** The active codes a run mapped to a build position. */
	private static List<String> codes(MO mo, long run, long buildId) throws Exception {
		return Stand.rows(mo, "select map from plusanbdimapping where runid = ? and buildid = ? and inactivetime is null order by map", run, buildId);
	}

	/** Commits, syncs, validates AC-1 and gives the narratives of the findings at its wheel position. */
	private static List<String> wheelFindingsAfterSync(MO mo) throws Exception {
		mo.commit();
		Stand.ask(mo, "V8-Sync");
		long run = run(Stand.ask(mo, "V8-Validate-Config:101;S1;C;R"));
		// Build 102 is the wheel position.
		return Stand.rows(mo, "select narrative from plusanbdimapping where runid = ? and buildid = 102 and inactivetime is null order by narrative", run);
	}

	private static String lastTran(MO mo, long assetId) throws Exception {
		return Stand.rows(mo, "select status from plusaantran where plusaantranid = (select max(plusaantranid) from plusaantran where assetid = ?)", assetId).get(0);
	}

	/** Waits up to 10 s for the writer thread to make the count positive. */
	private static boolean poll(MO mo, String countSql) throws Exception {
		// 50 tries 200 ms apart make the 10 s.
		for (int i = 0; i < 50; i++) {
			if (mo.queryInt(countSql) > 0)
				return true;
			Thread.sleep(200);
		}
		return false;
	}
}
