package mlib;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Rowstamp change tracking on a source database: keeps the connection the MO had when it was
 * built, and gives tables the rowstamp index that range scans ("where rowstamp &gt; ...") use.
 */
public class M21 {

	private final XDBConnection iConn;

	public M21(MO mo) throws MException {
		iConn = mo.getDBConnection();
	}

	/**
	 * Creates an index &lt;table&gt;_rsx on the table's rowstamp column (v8rowstamp for plusalfevent on
	 * SQL Server) unless an index already starts with that column. seqChars, the width of rowstamp
	 * values, makes no difference to a plain index.
	 */
	public void addRowStampIndex(String table, int seqChars) throws MException {
		MO.identifier(table, "AddRowStampIndex");
		String bare = MO.bareName(table);
		String column = iConn.isSQLServer() && bare.equalsIgnoreCase("plusalfevent") ? "v8rowstamp" : "rowstamp";
		// The base is capped at 26 characters, so with "_rsx" the index name is at most 30. A
		// 30-character table uses its first 26.
		String index = bare.length() > 26 ? bare.substring(0, 26) : bare;
		index = index + "_rsx";
		Connection c = iConn.getDBConn();
		// The connection is shared, and MDataSet also locks it. Holding the lock keeps other
		// threads' statements out between the check and the create.
		synchronized (c) {
			String sql = "create index " + index + " on " + table + " (" + column + ")";
			try {
				// Any index whose first column is the rowstamp column counts, whatever its name,
				// so reruns do not try to create a second one.
				if (hasIndex(c, table, column)) return;
				try (Statement st = c.createStatement()) {
					st.executeUpdate(sql);
				}
			} catch (SQLException e) {
				throw MO.sqlError("M21", "AddRowStampIndex", e, sql);
			}
		}
	}

	/** Whether an index of the table has the column as its first column; throws for an unknown table. */
	private static boolean hasIndex(Connection c, String table, String column) throws SQLException, MException {
		DatabaseMetaData md = c.getMetaData();
		String schema = null;
		String bare = table;
		int dot = table.indexOf('.');
		if (dot > 0) {
			// An explicit schema is upper-cased. Without one, the connection's current schema is
			// tried first.
			schema = table.substring(0, dot).toUpperCase();
			bare = table.substring(dot + 1);
		} else {
			schema = c.getSchema();
		}
		// Tries the schema and then any schema, each with the name as given, upper- and
		// lower-case, because catalogs store names in differing case.
		for (String s : new String[] {schema, null}) {
			for (String t : new String[] {bare, bare.toUpperCase(), bare.toLowerCase()}) {
				boolean found = false;
				try (ResultSet rs = md.getTables(c.getCatalog(), s, t, null)) {
					found = rs.next();
				}
				if (!found) continue;
				try (ResultSet rs = md.getIndexInfo(c.getCatalog(), s, t, false, true)) {
					while (rs.next()) {
						if (rs.getShort("ORDINAL_POSITION") == 1 && column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) return true;
					}
				}
				// The first matching table decides. Later schema and case combinations are not
				// tried.
				return false;
			}
		}
		throw new MException("[M21][AddRowStampIndex] Error: table " + table + " not found");
	}
}
