package vrex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mlib.MO;
import v8.Stand;
import v8.V8Service;

/** What the asset cache builds and computes, on a service of its own: the fleet plus each case's rows. */
class AssetCacheTest {

	/**
	 * One service serves every case in the class, and no case deletes its rows, so rows a case
	 * inserts stay visible to the cases after it.
	 */
	private static MO mo;

	@BeforeAll
	static void start() throws Exception {
		mo = Stand.start("v8oei");
	}

	@AfterAll
	static void stop() throws Exception {
		// The service is stopped once, after the last case.
		V8Service.v7stop(mo);
	}

	@Test
	void oeiCountsParentIncreaseWhileInstalled() throws Exception {
		// W-9 sits in the wheel W-1 (no end item) since 2024-06-01; W-1 is in AC-1 since 2024-01-01
		mo.update("insert into asset (assetuid, assetid, siteid, orgid, assetnum, plusaconfigid, plusacatid, serialnum, itemsetid, status) values (1109, 109, 'S1', 'O1', 'W-9', 0, 1002, 'SN-W9', 'IS1', 'OPERATING')");
		// The ontime of 2024-06-01 starts W-9's time under parent 103, which is the span the case
		// expects to be counted.
		mo.update("insert into plusasaonoff (plusasaonoffid, assetid, parentassetid, siteid, orgid, lcn, alc, ontime, type) values (909, 109, 103, 'S1', 'O1', 'A10', '00', timestamp '2024-06-01 00:00:00', 'G')");
		mo.commit();
		// Worked number: June has 30 days, so july - june = 30 × 86,400,000 = 2,592,000,000 ms.
		long june = Timestamp.valueOf("2024-06-01 00:00:00").getTime(), july = Timestamp.valueOf("2024-07-01 00:00:00").getTime();
		VMStatusPool pool = (VMStatusPool) mo.getSessionObject("VMStatusPool");
		VMStatus vms = pool.acquire();
		try {
			VMAsset vma = vms.iVMCache.getVMAsset(mo, 109, "S1", 0, july);
			// W-9's time in an end item is June only, not W-1's time before it
			assertEquals((double) (july - june), VFAVOEI.calc(mo, vms, vma, july));
		} finally {
			// The status goes back to the pool even when an assertion fails.
			pool.release(vms);
		}
	}

	@Test
	void pmMeterIntervalKeyedByItsMeter() throws Exception {
		// PM-H of AC-2 is due every 100 on its hours meter H
		mo.update("insert into assetmeter (assetmeterid, assetnum, siteid, metername, active, plusaanchordate, plusaanchorcount, average) values (953, 'AC-2', 'S1', 'H', 1, timestamp '2024-01-01 00:00:00', 0, 0)");
		// The pm row's own frequency is 0, so the interval of 100 exists only on the pmmeter row
		// for meter H.
		mo.update("insert into pm (pmuid, pmnum, assetnum, siteid, orgid, status, frequency, plusaintaction) values (1801, 'PM-H', 'AC-2', 'S1', 'O1', 'ACTIVE', 0, 'ABS')");
		mo.update("insert into pmmeter (pmmeterid, pmnum, assetnum, siteid, metername, frequency) values (1811, 'PM-H', 'AC-2', 'S1', 'H', 100)");
		mo.commit();
		VMStatusPool pool = (VMStatusPool) mo.getSessionObject("VMStatusPool");
		VMStatus vms = pool.acquire();
		try {
			VMAsset vma = vms.iVMCache.getVMAsset(mo, 102, "S1", 0, 0);
			// The key ends with the meter name H, not only the PM number; the key set is shown
			// when it is missing.
			assertTrue(vma.iAttrMap.containsKey("PM~PM-H~MBE~H"), vma.iAttrMap.keySet().toString());
		} finally {
			pool.release(vms);
		}
	}
}
