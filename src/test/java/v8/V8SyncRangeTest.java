/*
 * Checks how V8SyncRange.getSyncRanges splits the sequence space according to V8-MaxSeq-Struct.
 * The ini is written into a temporary folder and loaded through MStart without starting a service.
 */
package v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mlib.MO;
import mlib.MStart;

class V8SyncRangeTest {

	@TempDir
	Path dir;

	private MO ini(String content) throws Exception {
		Path ini = dir.resolve("v8.ini");
		Files.writeString(ini, content);
		return new MStart(new String[] {"ini=" + ini}).iMO;
	}

	@Test
	void rangesOfTheStruct() throws Exception {
		// Without the key there is a single range that starts at "0" and has no end.
		ArrayList<V8SyncRange> one = V8SyncRange.getSyncRanges(ini("# default\n"));
		assertEquals(1, one.size());
		assertEquals("0", one.get(0).getStartOfRange());
		assertFalse(one.get(0).hasEndOfRange());

		// With "3x6", ranges are 1000000 wide: 1000000–1999999, then up to 2999999, and the last
		// starts at 3000000 with no end.
		ArrayList<V8SyncRange> three = V8SyncRange.getSyncRanges(ini("V8-MaxSeq-Struct=3x6\n"));
		assertEquals("1000000", three.get(0).getStartOfRange());
		assertEquals("1999999", three.get(0).getEndOfRange());
		assertEquals("2999999", three.get(1).getEndOfRange());
		assertEquals("3000000", three.get(2).getStartOfRange());
		assertFalse(three.get(2).hasEndOfRange());
	}

	@Test
	void noMagnitude() throws Exception {
		// A value without the "x" part lacks its second field, and the split is expected to throw
		// ArrayIndexOutOfBoundsException.
		MO mo = ini("V8-MaxSeq-Struct=3\n");
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> V8SyncRange.getSyncRanges(mo));
	}
}
