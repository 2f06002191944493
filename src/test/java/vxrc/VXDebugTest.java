/*
 * Captures standard output around VXDebug.main and restores it even if main throws. It compares
 * the printed lines with carriage returns removed, so platform line endings don't matter.
 */
package vxrc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VXDebugTest {

	@Test
	void printsNullHelloHello() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			VXDebug.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("null\nHello\nHello\n", out.toString().replace("\r", ""));
	}
}
