/*
 * Drives the service end to end through Stand, speaking its line protocol over the listener
 * socket, where each request line gets one answer line. startAndAnswer and transactionRows share
 * the service that Stand.service() starts on first use, which is never stopped. Every other test
 * starts a service on an in-memory database of its own and stops it with v7stop. The lifecycle
 * tests take a snapshot of the live threads before starting and then require that, after stopping,
 * no new thread whose class lies in package v8 is still running.
 */
package v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import mlib.MO;
import mlib.MOptimisticLockException;

class ServiceTest {

	@Test
	void startAndAnswer() throws Exception {
		MO mo = Stand.service();
		// Answers are read by position, one per request, so the empty request needs its empty
		// answer line at index 3.
		List<String> a = Stand.ask(mo, "V8-Test-Ping", "V8-Version", "V8-Set-VEX-Response-Mode", "", "V8-Foo");
		assertTrue(a.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), a.get(0));
		assertTrue(a.get(1).contains("7.6.7-05"), a.get(1));
		assertTrue(a.get(2).contains("VEX-Response-Mode is \"on\""), a.get(2));
		assertEquals("", a.get(3));
		assertEquals("Command \"V8-Foo\" not understood by V8", a.get(4));
		// The count is read straight from the table, so the answer is compared with whatever rows
		// the shared service holds at that moment.
		int n = mo.queryInt("select count(*) from plusaantran");
		assertEquals(List.of("" + n), Stand.ask(mo, "V8-ANTran-Count"));
	}

	@Test
	void transactionRows() throws Exception {
		MO mo = Stand.service();
		// The asset is committed before the insert. Asset 9002 is never created, and the test
		// expects 0 for it, while a second insert for 9001 with a row already INPROGRESS is
		// expected to give -1.
		mo.update("insert into asset (assetid, assetuid, assetnum, siteid, orgid) values (9001, 9001, 'T-9001', 'TS', 'TO')");
		mo.commit();
		long id = V8Service.insertPlusAANTranInprogress(mo, 9001, "TS");
		assertTrue(id > 0);
		assertEquals("INPROGRESS", status(mo, id));
		assertEquals(-1, V8Service.insertPlusAANTranInprogress(mo, 9001, "TS"));
		assertEquals(0, V8Service.insertPlusAANTranInprogress(mo, 9002, "TS"));

		V8Service.updatePlusAANTranComplete(mo, id, 2500);
		assertEquals("COMPLETE", status(mo, id));
		V8Service.updatePlusAANTranError(mo, id, new Exception("boom"));
		assertEquals("ERROR", status(mo, id));
		assertTrue(mo.queryString("select ldtext from longdescription where ldkey = " + id + " and ldownertable = 'PLUSAANTRAN'").contains("boom"));

		// The rowstamp is read once. The first update with it succeeds, and the second update
		// reuses the now outdated value, so it must fail on the optimistic lock check.
		Object stale = mo.queryObject("select rowstamp from plusaantran where plusaantranid = " + id);
		V8Service.updatePlusAANTran(mo, stale, 1, "me", "PENDING");
		assertThrows(MOptimisticLockException.class, () -> V8Service.updatePlusAANTran(mo, stale, 1, "other", "PENDING"));
	}

	private static String status(MO mo, long id) throws Exception {
		// The stored status is mapped through the PLUSAANTRANSTATUS synonym domain to the maxvalue
		// that the assertions name.
		return mo.queryString("select maxvalue from synonymdomain where domainid = 'PLUSAANTRANSTATUS' and value = (select status from plusaantran where plusaantranid = " + id + ")");
	}

	@Test
	void cacheKeptOnStart() throws Exception {
		// the first start builds the cache on disk; a start mode other than quick-start or
		// rebuild-cache keeps it and validates from it
		Path cache = Files.createTempDirectory("v8cache");
		// The building service is stopped before the keeping one starts, and both use the same
		// cache folder.
		V8Service.v7stop(Stand.start("v8cachebuild", "V8-Cache=" + cache, "V8-Cache-Start-Mode=rebuild-cache"));
		MO mo = Stand.start("v8cachekeep", "V8-Cache=" + cache, "V8-Cache-Start-Mode=keep");
		try {
			assertTrue(cache.resolve("cache-1").toFile().list().length > 0);
			String a = Stand.ask(mo, "V8-Validate-Config:101;S1;C;R").get(0);
			assertTrue(a.matches("\\d+;Status checked in [\\d.]+ seconds"), a);
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void pulseEndsIdleConnectionAndStopEndsWorkers() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		MO mo = Stand.start("v8life", "Socket-TimeOut-Secs=1");
		// With a 1-second socket timeout, the 1.5-second sleep leaves the connection idle past its
		// limit. A null from readLine means the service closed the connection at the pulse.
		try (Socket s = new Socket("localhost", Integer.parseInt(mo.getArg("Service-Listener-Port")))) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			Thread.sleep(1500);
			V8Service.v7pulse(mo);
			assertNull(in.readLine());
		}
		V8Service.v7stop(mo);
		assertWorkersEnded(before);
	}

	@Test
	void stopClosesIdleConnections() throws Exception {
		MO mo = Stand.start("v8stopidle");
		try (Socket s = new Socket("localhost", Integer.parseInt(mo.getArg("Service-Listener-Port")))) {
			// The read timeout turns a stop that leaves the connection open into a failure instead
			// of a hang.
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			new PrintWriter(s.getOutputStream(), true).println("V8-Test-Ping");
			in.readLine();
			V8Service.v7stop(mo);
			assertNull(in.readLine());
		}
	}

	@Test
	void pulseAndStopSkipDisabledWorkers() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// v7start is called directly because Stand.start would poll the port of a disabled
		// listener for its full 100 × 100 ms.
		MO mo = V8Service.v7start(new String[] {"ini=" + Stand.ini("v8off", "monitor-enabled=N", "vrex-enabled=N", "service-listener-enabled=N")});
		V8Service.v7pulse(mo);
		V8Service.v7stop(mo);
		assertWorkersEnded(before);
	}

	@Test
	void startRunsTheUpdateWithVrexDisabled() throws Exception {
		MO mo = Stand.start("v8novrex", "vrex-enabled=N", "VREX-On-Start=Y");
		try {
			assertEquals(List.of("101", "102", "104"), Stand.rows(mo, "select assetid from plusaantran where createdby = 'BDI_V8' and status = 'COMPLETE' order by assetid"));
		} finally {
			V8Service.v7stop(mo);
		}
	}

	@Test
	void clientsConnectWhilePulsing() throws Exception {
		MO mo = Stand.start("v8busy");
		List<Socket> clients = new ArrayList<>();
		// Up to 300 connections are opened while the main thread keeps pulsing. Any failure ends
		// the loop silently, so the test only requires that pulsing, joining and stopping do not
		// fail or hang.
		Thread connect = new Thread(() -> {
			try {
				for (int i = 0; i < 300; i++)
					clients.add(new Socket("localhost", Integer.parseInt(mo.getArg("Service-Listener-Port"))));
			} catch (Exception e) {
			}
		});
		connect.start();
		try {
			while (connect.isAlive())
				V8Service.v7pulse(mo);
		} finally {
			connect.join();
			for (Socket c : clients)
				c.close();
			V8Service.v7stop(mo);
		}
	}

	private static void assertWorkersEnded(Set<Thread> before) throws Exception {
		// Ending threads get time to exit. Only threads whose own class name starts with "v8." are
		// checked.
		Thread.sleep(1500);
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(!before.contains(t) && t.getClass().getName().startsWith("v8."), t.getClass().getName() + " still runs");
	}
}
