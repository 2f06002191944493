package vrex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import mlib.MO;
import v8.Stand;

/**
 * Maps the service loads at the start and syncs, each loaded here into an object of its own from
 * rows the case adds to the fleet's database and removes again.
 */
class MapLoadTest {

	@Test
	void formulaMeterNamesAfterAStrayClosingBracket() throws Exception {
		MO mo = Stand.service();
		// The ']' before the first '[' must not start a name, so "2" is not read as a meter.
		mo.update("insert into plusacmformula (plusacmformulaid, name, formula) values (9701, '$F1', '2] + [FLTHRS]')");
		mo.commit();
		try {
			VMFormulaMap map = new VMFormulaMap(mo);
			map.load();
			assertEquals(List.of("FLTHRS"), map.getFormulaMeterNames("$F1", 0));
		} finally {
			// The row is removed even when the case fails, since the fleet database is shared with
			// other cases.
			mo.update("delete from plusacmformula where plusacmformulaid = 9701");
			mo.commit();
		}
	}

	@Test
	void olderMasterPMRevisionSyncedAfterTheNewer() throws Exception {
		MO mo = Stand.service();
		mo.update("insert into masterpm (masterpmid, masterpmnum, plusarevisionnum, plusaintaction, plusastatus) values (9801, 'MPM-9 [2]', 2, 'INTERVAL', 'ACTIVE')");
		// Both links to catid 9901 go in before masterpm 9802 exists. That row is added only after
		// the map is loaded.
		mo.update("insert into plusacaxmasterpm (plusacaxmasterpmid, catid, masterpmid) values (9801, 9901, 9801), (9802, 9901, 9802)");
		mo.commit();
		try {
			VMMEventMap map = new VMMEventMap(mo);
			map.load();
			// revision 1 comes in after revision 2 is in the map
			mo.update("insert into masterpm (masterpmid, masterpmnum, plusarevisionnum, plusaintaction, plusastatus) values (9802, 'MPM-9', 1, 'INTERVAL', 'ACTIVE')");
			mo.commit();
			// loadActiveMEvent is private and takes a long, so it is found by reflection. Renaming
			// it or changing its parameter breaks this lookup.
			Method sync = VMMEventMap.class.getDeclaredMethod("loadActiveMEvent", long.class);
			sync.setAccessible(true);
			sync.invoke(map, 9802L);
			List<String> events = new ArrayList<String>();
			for (VMMEvent e : map.iCatMEventMap.get(9901L))
				events.add(e.getMasterPMNum());
			// Revision 1, synced after revision 2, neither replaces revision 2 nor is added beside
			// it.
			assertEquals(List.of("MPM-9 [2]"), events);
		} finally {
			mo.update("delete from plusacaxmasterpm where plusacaxmasterpmid in (9801, 9802)");
			mo.update("delete from masterpm where masterpmid in (9801, 9802)");
			mo.commit();
		}
	}
}
