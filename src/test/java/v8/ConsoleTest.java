/*
 * Drives v8.Main's console through cmd.Vex with scripted input lines and checks the printed
 * screen. Each test builds an MO from an ini written to a JUnit temp folder, runs the lines
 * through run, and asserts on substrings of the colour-stripped output.
 */
package v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cmd.Vex;
import mlib.MO;
import mlib.MStart;

class ConsoleTest {

	@TempDir
	Path dir;

	/** Runs v8.Main in cmd.Vex on the typed lines and returns the screen without colour codes. */
	static String run(MO mo, String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Main().main(new Vex(mo, new ByteArrayInputStream(String.join("\n", lines).getBytes()), new PrintStream(out, true)));
		// Removes ANSI colour sequences, so "\033[1;31mError\033[0m" becomes "Error" and
		// assertions can match plain text.
		return out.toString().replaceAll("\033\\[[0-9;]*m", "");
	}

	private MO ini(String name, String content) throws Exception {
		Path ini = dir.resolve(name);
		Files.writeString(ini, content);
		// MStart gets the ini path as its only argument, and its MO is the context the console
		// runs with.
		return new MStart(new String[] {"ini=" + ini}).iMO;
	}

	@Test
	void menuTenantAndNoServiceThenExit() throws Exception {
		MO mo = ini("vex.ini", "Service-Address=localhost\nService-Listener-Port=1\n");
		// Port 1 is expected to have no service, so the connect attempt reports Not Connected.
		String s = run(mo, "MT:2", "1", "2", "x", "never read");
		assertTrue(s.contains("V8 Main Menu"), s);
		assertTrue(s.contains("[VEX] Setting Tenant to: 2"), s);
		assertTrue(s.contains("Connecting to localhost, port 1... "), s);
		assertTrue(s.contains("[VEX] Error: Not Connected"), s);
		// Markup tags must not reach the screen as raw text.
		assertTrue(!s.contains("[Off]") && !s.contains("[Bold]"), "markup left: " + s);
	}

	@Test
	void encryptedIniIsStillRead() throws Exception {
		Path ini = dir.resolve("copy.ini");
		Files.writeString(ini, "# copy\nService-Listener-Port=4711\n");
		Path txt = Files.writeString(dir.resolve("notes.txt"), "a=b\n");
		String s = run(ini("vex.ini", ""), "encrypt " + ini, "encrypt " + dir.resolve("none.ini"), "encrypt " + txt, "x");
		assertTrue(s.contains("[VEX] File " + ini + " encrypted"), s);
		// The encrypted file no longer holds the port in plain text, yet the next line shows
		// MStart still reads 4711 from it.
		assertTrue(!Files.readString(ini).contains("4711"));
		assertEquals("4711", new MStart(new String[] {"ini=" + ini}).iMO.getArg("service-listener-port"));
		assertTrue(s.contains("[VEX] Error: File " + dir.resolve("none.ini") + " not found"), s);
		assertTrue(s.contains("[VEX] Error: VEX can only encrypt .ini files"), s);
	}

	@Test
	void requestsToTheService() throws Exception {
		MO mo = Stand.service();
		String s = run(mo, "3", "1", "1", "2", "3", "V8-Foo", "VR", "?", "MT:0", "VR", "VL:101;S1;C;R", "4", "1", "VL:101;S1;999;R", "x");
		assertTrue(s.contains("[VEX] Error: Not Connected"), s);
		assertTrue(s.contains("Already Connected"), s);
		assertTrue(s.matches("(?s).*<RX> \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), s);
		assertTrue(s.contains("Response " + mo.queryInt("select count(*) from plusaantran")), s);
		assertTrue(s.contains("Command \"V8-Foo\" not understood by V8"), s);
		// With limit -1, split keeps trailing empty pieces, so n occurrences give n + 1 pieces; 2
		// means the mode line appeared twice.
		assertEquals(2, s.split("VEX-Response-Mode is \"on\"", -1).length - 1, s);
		assertTrue(s.contains("V8 Release Number 7.6.7-05"), s);
		assertTrue(s.contains("[V8] Model Name: AIRFRAME") && s.matches("(?s).*RunId = \\d+.*Status checked in .*"), s);
		assertTrue(s.contains("[VEX] Disconnected"), s);
		assertTrue(s.contains("invalid PLUSACMConfigId: 999"), s);
	}
}
