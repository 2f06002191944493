package mlib;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The session: the ini settings, the session objects and the current database connection, with
 * the SQL API over that connection.
 * <p>
 * SQL: every call runs on the connection current at the time of the call, holding that
 * connection's lock, since threads that share an MO share its connection; statements are closed
 * before the call returns (select: when its MResultSet is closed or runs out of rows). An SQL
 * error becomes an MException that carries the SQLException and names the SQL text. A query for
 * one value gives 0 (numbers) or null (objects) when there is no row. Nothing commits but
 * commit(). The "$" variants (update$, queryString$, commit$) behave like the plain ones: the code
 * uses them for DDL, truncates, catalog queries and single-row commits, none of which needs
 * anything different here.
 * <p>
 * Ids and sequences: a table T has the key column Tid, drawn from the sequence Tseq (nextSeq).
 * currIdentity(T) gives the Tid of the row last inserted into T on this connection: MDataSet
 * inserts record it, and update/update$ read it from the text of an INSERT into T whose Tid is a
 * number literal (the form MDataSet.insert_getSQL writes); otherwise it is the current value of
 * Tseq in this session.
 */
public class MO {

	/**
	 * Allows at most one schema prefix, e.g. "sch.T1", with no quotes or spaces, because checked
	 * names are spliced into SQL text.
	 */
	private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)?");
	/**
	 * The table token may include quotes or brackets; rememberInsert strips them.
	 */
	private static final Pattern INSERT_INTO = Pattern.compile("(?is)\\s*insert\\s+into\\s+([A-Za-z0-9_$#.\"\\[\\]]+)");
	/**
	 * The reluctant column group stops at the first ')', and the greedy values group runs to the
	 * last one; INSERT ... SELECT does not match.
	 */
	private static final Pattern INSERT = Pattern.compile("(?is)\\s*insert\\s+into\\s+[A-Za-z0-9_$#.\"\\[\\]]+\\s*\\((.*?)\\)\\s*values\\s*\\((.*)\\)\\s*;?\\s*");
	private static final Pattern WHOLE = Pattern.compile("-?\\d+");

	/**
	 * Case-insensitive keys, so "ini" and "Ini" are the same setting; TreeMap is not thread-safe,
	 * so access locks on it.
	 */
	private final Map<String, String> iArgs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * ConcurrentHashMap throws NullPointerException for a null key or value.
	 */
	private final Map<String, Object> iSessionObjects = new ConcurrentHashMap<>();
	private final Map<Long, Integer> iSubscribers = new ConcurrentHashMap<>();
	/**
	 * volatile makes a connection set by one thread visible to the others without a lock.
	 */
	private volatile XDBConnection iDBConnection;
	private volatile String iACMSchema;

	/** An ini setting (names ignore case), or null when it is not set. */
	public String getArg(String name) {
		synchronized (iArgs) {
			return iArgs.get(name);
		}
	}

	public String getArg(String name, String dflt) {
		String v = getArg(name);
		return v == null ? dflt : v;
	}

	void setArg(String name, String value) {
		synchronized (iArgs) {
			iArgs.put(name, value);
		}
	}

	public Object getSessionObject(String key) {
		return iSessionObjects.get(key);
	}

	public void setSessionObject(String key, Object value) {
		iSessionObjects.put(key, value);
	}

	public Object removeSessionObject(String key) {
		return iSessionObjects.remove(key);
	}

	public boolean hasDBConnection() {
		// The field is read once so the null check and isOpen apply to the same connection.
		XDBConnection c = iDBConnection;
		return c != null && c.isOpen();
	}

	public XDBConnection getDBConnection() throws MException {
		XDBConnection c = iDBConnection;
		if (c == null) throw new MException("[MO][DBConnection] Error: no database connection");
		return c;
	}

	public void setDBConnection(XDBConnection c) {
		iDBConnection = c;
	}

	/**
	 * Works in the given schema on behalf of the given login user: the connection's current schema
	 * becomes that schema when the database has it (a missing schema leaves the current one). The
	 * user needs nothing more here: the connection's own login does the work.
	 */
	public void setACMSchemaForUse(String schema, String user) throws MException {
		// The schema is stored even when it is empty or not found; findTable searches it later.
		iACMSchema = schema;
		if (schema == null || schema.trim().isEmpty()) return;
		Connection c = getDBConnection().getDBConn();
		// This is the same monitor every SQL call holds.
		synchronized (c) {
			try {
				if (schema.equalsIgnoreCase(c.getSchema())) return;
				String found = null;
				try (ResultSet rs = c.getMetaData().getSchemas()) {
					while (rs.next() && found == null) {
						String s = rs.getString(1);
						// The comparison ignores case and surrounding spaces; found keeps the
						// database's spelling for setSchema.
						if (schema.trim().equalsIgnoreCase(s)) found = s;
					}
				}
				if (found != null) c.setSchema(found);
			} catch (SQLException e) {
				throw sqlError("MO", "SetACMSchemaForUse", e, schema);
			}
		}
	}

	/** Records that a thread works with this MO, until unsubscribe (calls nest). */
	public void subscribe(long threadId) {
		// Two subscribe calls need two unsubscribe calls.
		iSubscribers.merge(threadId, 1, Integer::sum);
	}

	public void unsubscribe(long threadId) {
		// Returning null removes the entry at the last call; unsubscribing an unknown thread does
		// nothing.
		iSubscribers.computeIfPresent(threadId, (k, n) -> n <= 1 ? null : n - 1);
	}

	// ---------------------------------------------------------------- queries

	public MResultSet select(String sql) throws MException {
		return select(sql, null);
	}

	/** The same with ? parameters (null, String, numbers, Boolean as 1/0, dates). */
	public MResultSet select(String sql, Object[] params) throws MException {
		Connection c = getDBConnection().getDBConn();
		synchronized (c) {
			Statement st = null;
			try {
				st = statement(c, sql, params);
				// MResultSet now owns the open statement; this method closes it only on error.
				return new MResultSet(c, st, executeQuery(st, sql), sql);
			} catch (SQLException e) {
				closeQuietly(st);
				throw sqlError("MO", "Select", e, sql);
			}
		}
	}

	public static void closeQuietly(MResultSet rs) {
		if (rs == null) return;
		try {
			rs.close();
		} catch (Exception e) {
			// ignored
		}
	}

	/** The first row, each column as a String; null when there is no row. */
	public String[] query(String sql) throws MException {
		Object[] row = firstRow("Query", sql, null, true);
		if (row == null) return null;
		String[] s = new String[row.length];
		for (int i = 0; i < row.length; i++)
			s[i] = (String) row[i];
		return s;
	}

	/** The first column of the first row as a date; null when there is no row. */
	public Date queryDate(String sql) throws MException {
		MResultSet rs = select(sql);
		try {
			// The select is closed in finally, even when getDate throws.
			return rs.next() ? rs.getDate(1) : null;
		} finally {
			closeQuietly(rs);
		}
	}

	public double queryDouble(String sql) throws MException {
		// No row and SQL NULL both give 0; non-numeric text throws.
		return number("QueryDouble", sql, firstValue("QueryDouble", sql, null)).doubleValue();
	}

	public int queryInt(String sql) throws MException {
		return queryInt(sql, null);
	}

	public int queryInt(String sql, Object[] params) throws MException {
		// A Long outside int range wraps, and a BigDecimal loses its fraction.
		return number("QueryInt", sql, firstValue("QueryInt", sql, params)).intValue();
	}

	public long queryLong(String sql) throws MException {
		return queryLong(sql, null);
	}

	public long queryLong(String sql, Object[] params) throws MException {
		return number("QueryLong", sql, firstValue("QueryLong", sql, params)).longValue();
	}

	/** The first column of the first row, typed as MResultSet.getObject; null when there is no row. */
	public Object queryObject(String sql) throws MException {
		return firstValue("QueryObject", sql, null);
	}

	/** The first row, typed as MResultSet.getObject (whole numbers as Long); null when there is no row. */
	public Object[] queryObjects(String sql) throws MException {
		return firstRow("QueryObjects", sql, null, false);
	}

	/** The first column of the first row as a String; null when there is no row. */
	public String queryString(String sql) throws MException {
		Object[] row = firstRow("QueryString", sql, null, true);
		return row == null ? null : (String) row[0];
	}

	public String queryString$(String sql) throws MException {
		return queryString(sql);
	}

	// ---------------------------------------------------------------- updates

	/** Runs an insert, update, delete or DDL statement; returns the row count. */
	public int update(String sql) throws MException {
		return execute("Update", sql, null);
	}

	public int update$(String sql) throws MException {
		return execute("Update$", sql, null);
	}

	/** The same with ? parameters; returns the row count. */
	public int update$(String sql, Object[] params) throws MException {
		return execute("Update$", sql, params);
	}

	public void commit() throws MException {
		Connection c = getDBConnection().getDBConn();
		synchronized (c) {
			try {
				c.commit();
			} catch (SQLException e) {
				throw sqlError("MO", "Commit", e, "commit");
			}
		}
	}

	public void commit$() throws MException {
		commit();
	}

	// ---------------------------------------------------------------- ids

	/** The next id of a table: the next value of the sequence &lt;name&gt;seq. */
	public long nextSeq(String name) throws MException {
		return nextVal(name + "seq");
	}

	/** The next value of a named sequence. */
	public long nextVal(String seq) throws MException {
		// seq is checked because it goes into the SQL text.
		identifier(seq, "NextVal");
		XDBConnection c = getDBConnection();
		String sql;
		// sysdummy1 is the DB2 one-row table; other databases get the dual / nextval form.
		if (c.isDB2()) sql = "select next value for " + seq + " from sysibm.sysdummy1";
		else if (c.isSQLServer()) sql = "select next value for " + seq;
		else sql = "select " + seq + ".nextval from dual";
		return queryLong(sql);
	}

	/**
	 * The id of the row last inserted into a table on this connection (see the class comment);
	 * throws when there is none.
	 */
	public long currIdentity(String table) throws MException {
		identifier(table, "CurrIdentity");
		XDBConnection c = getDBConnection();
		// The last id is kept by bare table name, so "s.T" and "T" share one entry.
		Long id = c.getLastId(bareName(table));
		if (id != null) return id;
		String seq = table + "seq";
		try {
			if (c.isDB2()) return queryLong("select previous value for " + seq + " from sysibm.sysdummy1");
			if (c.isSQLServer()) return queryLong("select current_value from sys.sequences where name = ?", new Object[] {bareName(seq)});
			// currval fails in a session that has drawn no value, and that failure is reported as
			// no row inserted.
			return queryLong("select " + seq + ".currval from dual");
		} catch (MException e) {
			MException me = new MException("[MO][CurrIdentity] Error: no row inserted into " + table + " on this connection");
			me.initCause(e);
			throw me;
		}
	}

	/**
	 * The identity column of a table: its &lt;table&gt;id column, else its single primary-key
	 * column, else null. Throws for a table the database does not have.
	 */
	public XDBColumn getIdentity(String table) throws MException {
		String name = identityName(table);
		return name == null ? null : new XDBColumn(name);
	}

	/** The identity column name of a table, or null; cached per connection. */
	String identityName(String table) throws MException {
		identifier(table, "GetIdentity");
		XDBConnection xc = getDBConnection();
		String cached = xc.getIdentityName(table);
		// "" in the cache means there is no identity column, so a negative answer is not looked up
		// again.
		if (cached != null) return cached.isEmpty() ? null : cached;
		Connection c = xc.getDBConn();
		String bare = bareName(table);
		synchronized (c) {
			try {
				DatabaseMetaData md = c.getMetaData();
				String[] where = findTable(md, c, table);
				// A missing table is not cached, so a table created later is still found.
				if (where == null) throw new MException("[MO][GetIdentity] Error: table " + table + " not found");
				String found = null;
				try (ResultSet rs = md.getColumns(where[0], where[1], where[2], null)) {
					while (rs.next() && found == null) {
						String col = rs.getString("COLUMN_NAME");
						// A Tid column wins over the primary key, matched against the bare name.
						if ((bare + "id").equalsIgnoreCase(col)) found = col;
					}
				}
				if (found == null) {
					List<String> pk = new ArrayList<>();
					try (ResultSet rs = md.getPrimaryKeys(where[0], where[1], where[2])) {
						while (rs.next())
							pk.add(rs.getString("COLUMN_NAME"));
					}
					// A composite primary key, or no primary key, gives null.
					if (pk.size() == 1) found = pk.get(0);
				}
				xc.putIdentityName(table, found == null ? "" : found);
				return found;
			} catch (SQLException e) {
				throw sqlError("MO", "GetIdentity", e, table);
			}
		}
	}

	/** { catalog, schema, table } as the metadata names a table, or null when it is not there. */
	private String[] findTable(DatabaseMetaData md, Connection c, String table) throws SQLException {
		String schema = null;
		String bare = table;
		int dot = table.indexOf('.');
		if (dot > 0) {
			schema = table.substring(0, dot);
			bare = table.substring(dot + 1);
		}
		List<String> schemas = new ArrayList<>();
		if (schema != null) {
			schemas.add(schema);
			// Also tries the upper-case form, because many databases store unquoted names in upper
			// case.
			schemas.add(schema.toUpperCase());
		} else {
			String current = c.getSchema();
			if (current != null) schemas.add(current);
			if (iACMSchema != null) schemas.add(iACMSchema.toUpperCase());
			// A null schema does not narrow the search; the first match in any schema is used.
			schemas.add(null);
		}
		for (String s : schemas) {
			// Tries three spellings, since databases fold unquoted names to different cases.
			for (String t : new String[] {bare, bare.toUpperCase(), bare.toLowerCase()}) {
				// Some drivers report "BASE TABLE" instead of "TABLE".
				try (ResultSet rs = md.getTables(c.getCatalog(), s, t, new String[] {"TABLE", "BASE TABLE", "VIEW"})) {
					if (rs.next()) return new String[] {rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")};
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	/** Runs a statement under the connection lock; an INSERT's id literal is remembered (currIdentity). */
	int execute(String method, String sql, Object[] params) throws MException {
		XDBConnection xc = getDBConnection();
		Connection c = xc.getDBConn();
		synchronized (c) {
			Statement st = null;
			try {
				st = statement(c, sql, params);
				int n = st instanceof PreparedStatement ? ((PreparedStatement) st).executeUpdate() : st.executeUpdate(sql);
				// An insert that touches no rows leaves the earlier id in place.
				if (n > 0) rememberInsert(xc, sql);
				return n;
			} catch (SQLException e) {
				throw sqlError("MO", method, e, sql);
			} finally {
				// The statement is always closed, on success or error.
				closeQuietly(st);
			}
		}
	}

	/** The first row of a query, as Strings or typed values; null when there is no row. */
	private Object[] firstRow(String method, String sql, Object[] params, boolean strings) throws MException {
		Connection c = getDBConnection().getDBConn();
		synchronized (c) {
			Statement st = null;
			try {
				st = statement(c, sql, params);
				// The driver fetches at most one row.
				st.setMaxRows(1);
				ResultSet rs = executeQuery(st, sql);
				try {
					if (!rs.next()) return null;
					ResultSetMetaData md = rs.getMetaData();
					Object[] row = new Object[md.getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = strings ? rs.getString(i + 1) : MResultSet.value(rs, i + 1);
					return row;
				} finally {
					// The result set is closed before its statement.
					rs.close();
				}
			} catch (SQLException e) {
				throw sqlError("MO", method, e, sql);
			} finally {
				closeQuietly(st);
			}
		}
	}

	/** A plain statement, or with parameters a prepared one with them bound. */
	private static Statement statement(Connection c, String sql, Object[] params) throws SQLException {
		if (params == null) return c.createStatement();
		PreparedStatement ps = c.prepareStatement(sql);
		bind(ps, params);
		return ps;
	}

	private static ResultSet executeQuery(Statement st, String sql) throws SQLException {
		return st instanceof PreparedStatement ? ((PreparedStatement) st).executeQuery() : st.executeQuery(sql);
	}

	private Object firstValue(String method, String sql, Object[] params) throws MException {
		Object[] row = firstRow(method, sql, params, false);
		return row == null ? null : row[0];
	}

	private static Number number(String method, String sql, Object v) throws MException {
		// No row and SQL NULL both give 0.
		if (v == null) return 0L;
		if (v instanceof Number) return (Number) v;
		if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
		try {
			// Text is trimmed and parsed, e.g. " 42 " gives 42.
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new MException("[MO][" + method + "] Error: not a number: " + v + " SQL: " + sql);
		}
	}

	/** Binds parameters: Boolean as 1/0, java.util.Date as a timestamp, null as SQL NULL. */
	static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++)
			bind(ps, i + 1, params[i]);
	}

	static void bind(PreparedStatement ps, int i, Object v) throws SQLException {
		// Some drivers need a type for setNull; VARCHAR is used for every null.
		if (v == null) ps.setNull(i, Types.VARCHAR);
		else if (v instanceof Boolean) ps.setInt(i, ((Boolean) v) ? 1 : 0);
		else if (v instanceof Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) ps.setObject(i, v);
		else if (v instanceof Date) ps.setTimestamp(i, new Timestamp(((Date) v).getTime()));
		else if (v instanceof Character) ps.setString(i, v.toString());
		else if (v instanceof BigInteger) ps.setBigDecimal(i, new BigDecimal((BigInteger) v));
		else ps.setObject(i, v);
	}

	/**
	 * After an INSERT into T ran: remembers T's id when the text gives Tid as a whole-number
	 * literal, and forgets it otherwise (then currIdentity asks Tseq).
	 */
	private static void rememberInsert(XDBConnection xc, String sql) {
		// A quick prefix test skips the regexes for non-inserts.
		if (sql.length() < 12 || !sql.trim().regionMatches(true, 0, "insert", 0, 6)) return;
		Matcher t = INSERT_INTO.matcher(sql);
		// lookingAt anchors at the start but allows any text after the table name.
		if (!t.lookingAt()) return;
		String table = bareName(t.group(1).replace("\"", "").replace("[", "").replace("]", ""));
		Matcher m = INSERT.matcher(sql);
		// Other insert forms clear the stored id so a stale one is not returned.
		if (!m.matches()) {
			xc.setLastId(table, null);
			return;
		}
		// Column names are split on plain commas; values are split only at top-level commas, so
		// "(Tid, n) values (42, 'a,b')" gives 42.
		String[] cols = m.group(1).split(",");
		List<String> vals = splitValues(m.group(2));
		Long id = null;
		for (int i = 0; i < cols.length && i < vals.size(); i++) {
			String col = cols[i].trim().replace("\"", "").replace("[", "").replace("]", "");
			if (col.equalsIgnoreCase(table + "id")) {
				String v = vals.get(i).trim();
				// Only a whole-number literal counts; a bind marker or an expression such as
				// Tseq.nextval leaves null.
				if (WHOLE.matcher(v).matches()) id = Long.parseLong(v);
				break;
			}
		}
		xc.setLastId(table, id);
	}

	/** Splits a VALUES list at its top-level commas (outside quotes and parentheses). */
	private static List<String> splitValues(String s) {
		List<String> out = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (quoted) {
				// In 'it''s' the second quote closes and the third reopens, so it stays one value.
				if (ch == '\'') quoted = false; // a doubled quote reopens at once
			} else if (ch == '\'') quoted = true;
			else if (ch == '(') depth++;
			else if (ch == ')') depth--;
			else if (ch == ',' && depth == 0) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The last value runs after the final comma; an empty list gives one empty value.
		out.add(s.substring(start));
		return out;
	}

	/** A table name without its schema. */
	static String bareName(String table) {
		// lastIndexOf, so "db.s.T" gives "T".
		int dot = table.lastIndexOf('.');
		return dot < 0 ? table : table.substring(dot + 1);
	}

	/** Checks a table, column or sequence name that goes into SQL text. */
	static void identifier(String name, String method) throws MException {
		if (name == null || !IDENT.matcher(name).matches())
			throw new MException("[MO][" + method + "] Error: invalid name " + name);
	}

	/** An MException for an SQL error, naming the SQL text and carrying the SQLException. */
	static MException sqlError(String cls, String method, SQLException e, String sql) {
		// The message names the SQL text; the SQLException stays reachable as the cause.
		MException me = new MException("[" + cls + "][" + method + "] Error: " + e.getMessage() + " SQL: " + sql);
		me.initCause(e);
		return me;
	}

	private static void closeQuietly(Statement st) {
		if (st == null) return;
		try {
			st.close();
		} catch (SQLException e) {
			// ignored
		}
	}
}
