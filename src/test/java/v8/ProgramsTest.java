package v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mlib.MO;
import vrex.VMNRP;

/**
 * The programs with a main of their own, each run in a JVM of its own in the folder of its ini, as
 * the README starts them. Their database is a file of the test's own, which both JVMs reach.
 */
class ProgramsTest {

	@TempDir
	Path tmp;

	@Test
	void monitorPass() throws Exception {
		// The script loads into the file database that the started program opens as well.
		try (Connection c = db("src/test/resources/fleet.sql")) {
			c.createStatement().execute("insert into plusaantran (plusaantranid, assetid, siteid, status, priority, topassetid, changedate) values"
				+ " (1, 101, 'S1', 'COMPLETE', 0, 101, sysdate - 60), (2, 101, 'S1', 'PENDING', 0, 101, sysdate),"
				+ " (3, 101, 'S1', 'QUEUED', 0, 101, sysdate), (4, 102, 'S1', 'QUEUED', 0, 102, sysdate)");
			run(Stand.ini("monitor", "xdb-connect-oracle=" + url()), "v8.V8ServiceMonitor");
			// 1 is too old; 3 is released when 2 is done and done in the same pass; 4 is released at the end
			assertEquals(List.of("2 COMPLETE 0", "3 COMPLETE 0", "4 PENDING 2"), rows(c, "select plusaantranid, status, priority from plusaantran order by 1"));
		}
	}

	@Test
	void clientPings() throws Exception {
		MO mo = Stand.service();
		Process p = start(Stand.ini("client", "Service-Listener-Port=" + mo.getArg("Service-Listener-Port")), "v8.V8ServiceClient");
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = out.readLine()) != null && !line.contains("<RX>"));
			assertTrue(line != null && line.matches(".*<RX> \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), line);
		} finally {
			// The client process is ended whether or not the assertion passed.
			p.destroy();
		}
	}

	@Test
	void pathCompiler() throws Exception {
		try (Connection c = db("src/test/resources/programs.sql")) {
			c.createStatement().execute("insert into plusacmpath values (99, 71, 0, 1, 'IS7', 0)");
			c.createStatement().execute("insert into plusacmstep values (99, 99, 1, '<7101>', 7101, 'IS7', 0)");
			run(named(Stand.ini("paths", "xdb-connect-oracle=" + url())), "vrex.VMPathCompiler");
			// a POD nests in a CARRIER at 7102; the stored path that no link gives is gone
			assertEquals(List.of("71 1 0 null", "72 1 0 null", "72 1 1 <7102>"),
				rows(c, "select p.modelid, p.active, p.length, s.pathsteps from plusacmpath p left join plusacmstep s on s.pathid = p.plusacmpathid order by 1, 3"));
			assertEquals(List.of("1"), rows(c, "select count(*) from plusacmstep"));
		}
	}

	@Test
	void trBuildPositions() throws Exception {
		try (Connection c = db("src/test/resources/programs.sql")) {
			String out = run(named(Stand.ini("nrp", "xdb-connect-oracle=" + url())), "vrex.VMNRP");
			// P1..P10 takes P5 (not P11) at 7102; CARRIER-B is ruled out there
			assertTrue(out.contains("--- Start Test ---\nTR-Build-Position: 7102, 7301, 7005\n--- end ---"), out);
		}
	}

	@Test
	void trBuildPositionsOfItsOwnBuildItems() throws Exception {
		try (Connection c = db("src/test/resources/programs.sql")) {
			// TR 1 lists the carrier as its build item; only TR 2 lists the pod position 7102
			c.createStatement().execute("insert into plusatrbuilditem (plusatrbuilditemid, trid, builditemid) values (1, 1, 7111), (2, 2, 7112)");
			assertEquals(List.of(), VMNRP.getTRBuildPositions(c, 1L));
		}
	}

	@Test
	void mtInstallOutsideMTMode() throws Exception {
		String out = run(Stand.ini("mt", "xdb-connect-oracle=" + url()), "vxmt.MTInstall");
		assertTrue(out.startsWith("--- Start V8 MT Installation ---\n[MTInstall][Install] I/R mode [Install]\n"
			+ "mlib.MException: [MTInstall][Install] Error: V8 is not running in MT mode"), out);
	}

	private String url() {
		// AUTO_SERVER lets the test JVM and the started JVM open the same file database at once.
		// INIT reruns the schema script on every connection. MODE=Oracle serves Oracle-style SQL
		// such as sysdate, and NON_KEYWORDS lets VALUE be used as a name.
		return "jdbc:h2:" + tmp.resolve("db") + ";MODE=Oracle;NON_KEYWORDS=VALUE;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM '"
			+ Path.of("stubs/host-schema.sql").toAbsolutePath() + "'";
	}

	private Connection db(String script) throws Exception {
		// sa with an empty password is the user H2 creates with a new database.
		Connection c = DriverManager.getConnection(url(), "sa", "");
		c.createStatement().execute("runscript from '" + script + "'");
		return c;
	}

	private static List<String> rows(Connection c, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				String r = "";
				// A SQL NULL is appended as "null", as in the expected "71 1 0 null".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) r += (i > 1 ? " " : "") + rs.getString(i);
				rows.add(r);
			}
		}
		return rows;
	}

	/** The same ini under the name the vrex programs read, C:\v8\v8.ini in the working folder. */
	private static Path named(Path ini) throws Exception {
		// Where the separator is '/', this is one file name with backslashes beside the ini.
		// Files.copy throws if that file already exists.
		return Files.copy(ini, ini.resolveSibling("C:\\v8\\v8.ini"));
	}

	private static Process start(Path ini, String main) throws Exception {
		// The child uses the same java and class path as the test. Its working folder is the
		// ini's, and its stderr is merged into stdout, so exceptions show in the output.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), main)
			.directory(ini.getParent().toFile()).redirectErrorStream(true).start();
	}

	private static String run(Path ini, String main) throws Exception {
		// Blocks until the program closes its output, normally when it exits; decoded with the
		// default charset.
		return new String(start(ini, main).getInputStream().readAllBytes());
	}
}
