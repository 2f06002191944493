package vrex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Number ranges run directly: their ordering, their tidy form and the part count of a range.
 */
class VMNRTest {

	@Test
	void numberThenLetterComparesWithLetterThenNumber() {
		// "1A" lines up as "A1A", one segment past "A1"
		assertTrue(VMNR.cmp("GT", "1A", "A1"));
		// The reverse comparison agrees, so the order is consistent both ways.
		assertTrue(VMNR.cmp("LT", "A1", "1A"));
	}

	@Test
	void formatKeepsLongNumbers() {
		// The ten-digit run is compared whole. SN1234567892 directly follows SN1234567891, so both
		// parts join into one range.
		assertEquals("SN1234567890..SN1234567892", VMNR.format("SN1234567890..SN1234567891, SN1234567892"));
	}

	@Test
	void formatOfNoRangeIsEmpty() {
		assertEquals("", VMNR.format(","));
	}

	@Test
	void countOfNoRangeIsZero() throws Exception {
		// a range of commas alone parses to no range, so no query is needed
		assertEquals(0, VMNRP.countAssets(null, ",", null, null));
	}
}
