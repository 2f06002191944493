package v8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import mlib.MO;
import mlib.MResultSet;

/**
 * Test helper: the service on an in-memory stand-in database (stubs/host-schema.sql) holding the
 * fleet of src/test/resources/fleet.sql, started once for the whole test run.
 */
public final class Stand {

	/**
	 * Shared by every test class in the JVM; it is set only under the lock in service().
	 */
	private static MO iMO;

	/** The running service's MO; the first call starts it. */
	public static synchronized MO service() throws Exception {
		if (iMO == null) iMO = start("v8test");
		return iMO;
	}

	/** Starts a service of its own on the named in-memory database, with extra ini lines. */
	public static MO start(String db, String... extra) throws Exception {
		Path ini = ini(db, extra);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the
		// fleet loaded here is what the service sees.
		try (Connection c = DriverManager.getConnection(url(db), "sa", "")) {
			// The fleet script is optional; without it the database holds only the host schema.
			if (new File("src/test/resources/fleet.sql").exists())
				c.createStatement().execute("runscript from 'src/test/resources/fleet.sql'");
			c.commit();
		}
		MO mo = V8Service.v7start(new String[] {"ini=" + ini});
		// The listener opens its port in a thread of its own: wait for it.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", Integer.parseInt(mo.getArg("Service-Listener-Port")))) {
				break;
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		return mo;
	}

	public static String url(String db) {
		// Oracle mode matches the service's SQL; NON_KEYWORDS=VALUE lets columns named value be
		// used unquoted.
		return "jdbc:h2:mem:" + db + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/host-schema.sql'";
	}

	/** An ini in a folder of its own beside copies of the service's files in conf/. */
	public static Path ini(String db, String... extra) throws Exception {
		// A fresh folder per ini gives each service its own cache unless the extra lines name
		// another.
		Path dir = Files.createTempDirectory("v8");
		for (String f : new String[] {"v8-select.xml", "xdb-sync.xml"})
			Files.copy(Path.of("conf", f), dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		int port;
		// Port 0 takes a free port; the socket is closed so the service can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> lines = new ArrayList<>(List.of(
			"xdb-connect-oracle=" + url(db), "xdb-user=sa", "xdb-password=", "xdb-schema-name=PUBLIC",
			"Home=" + Path.of("conf").toAbsolutePath(), "V8-Cache=" + dir.resolve("cache"),
			"Service-Listener-Port=" + port, "Monitor-Pulse-Secs=100000", "statuspool-monitor-frequency=100000"));
		// Extra lines come after the defaults.
		lines.addAll(List.of(extra));
		Path ini = dir.resolve("v8.ini");
		Files.write(ini, lines);
		return ini;
	}

	/** Sends each line to the service's listener and returns the answer lines. */
	public static List<String> ask(MO mo, String... requests) throws Exception {
		List<String> answers = new ArrayList<>();
		try (Socket s = new Socket("localhost", Integer.parseInt(mo.getArg("Service-Listener-Port")))) {
			// A request the service never answers fails after a minute instead of hanging.
			s.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			for (String r : requests) {
				out.println(r);
				// Exactly one line is read per request, so a longer answer would shift every later
				// one.
				answers.add(in.readLine());
			}
			out.println("V8-Disconnect");
		}
		return answers;
	}

	/** The first column of each row of a query with ? parameters, as strings. */
	public static List<String> rows(MO mo, String sql, Object... params) throws Exception {
		List<String> rows = new ArrayList<>();
		MResultSet rs = mo.select(sql, params);
		try {
			while (rs.next())
				rows.add(rs.getString(1));
		} finally {
			// The result set is closed even when reading a row fails.
			rs.close();
		}
		return rows;
	}
}
