package mlib;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a table, active-record style. A row keeps its initial values (as read from the
 * database, or given by init) apart from the values set since; it is modified when a set value
 * differs from its initial value. Column names ignore case. The key column is &lt;table&gt;id; insert,
 * insert$ and insert_getSQL draw it from the sequence &lt;table&gt;seq (MO.nextSeq) when it is not set.
 * The rowstamp column is never written: the database maintains it. Writes do not commit, and do
 * not reset the modified state (init_from_updates does).
 */
public class MDataSet {

	private static final String ROWSTAMP = "rowstamp";

	private final MO iMO;
	private final String iTable;
	/** lower-case name to the name as first given */
	private final LinkedHashMap<String, String> iNames = new LinkedHashMap<>();
	private final LinkedHashMap<String, Object> iInit = new LinkedHashMap<>();
	private final LinkedHashMap<String, Object> iValues = new LinkedHashMap<>();
	private boolean iStored;
	private Object iClientObject;

	/** A new row of a table, not stored. */
	public MDataSet(MO mo, String table) {
		iMO = mo;
		iTable = table;
	}

	/** The stored row at the current row of rs (a "select *" of the table). */
	public MDataSet(MO mo, String table, MResultSet rs) throws MException {
		this(mo, table);
		// Holds the result set's lock so the current row doesn't move while its columns are read.
		synchronized (rs.lock()) {
			try {
				load(rs.resultSet());
			} catch (SQLException e) {
				throw MO.sqlError("MDataSet", "Load", e, table);
			}
		}
	}

	/** The row of a table whose &lt;table&gt;id is id, or null when there is none. */
	public static MDataSet readOnPK(MO mo, String table, long id) throws MException {
		MO.identifier(table, "ReadOnPK");
		return read(mo, table, "select * from " + table + " where " + idColumn(table) + " = ?", new Object[] {id});
	}

	/** The first row of a table that matches a where clause (given without "where"), or null. */
	public static MDataSet readOnWhere(MO mo, String table, String where) throws MException {
		MO.identifier(table, "ReadOnWhere");
		return read(mo, table, "select * from " + table + " where " + where, null);
	}

	private static MDataSet read(MO mo, String table, String sql, Object[] params) throws MException {
		MResultSet rs = mo.select(sql, params);
		try {
			// Only the first matching row is used. The result set is closed either way.
			return rs.next() ? new MDataSet(mo, table, rs) : null;
		} finally {
			MO.closeQuietly(rs);
		}
	}

	private void load(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String name = md.getColumnLabel(i);
			// putIfAbsent keeps a spelling already given by set or init. Values are keyed in lower
			// case, so "ItemNum" and "ITEMNUM" are one column.
			iNames.putIfAbsent(name.toLowerCase(), name);
			iInit.put(name.toLowerCase(), MResultSet.value(rs, i));
		}
		iStored = true;
	}

	// ---------------------------------------------------------------- values

	/** Sets a column (String, number, Boolean, Date or null). */
	public void set(String col, Object value) {
		String k = key(col);
		iValues.put(k, value);
	}

	/** Sets a column's initial value, leaving the value set since as it is. */
	public void init(String col, Object initialValue) {
		String k = key(col);
		// iValues is untouched, so a set value equal to the new initial value stops counting as
		// modified.
		iInit.put(k, initialValue);
	}

	/** The column's value: the value set, else the initial value, else null. */
	public Object get(String col) {
		// Unlike key(), this does not record a spelling for the column.
		String k = col.toLowerCase();
		// containsKey, so a value set to null overrides a non-null initial value.
		return iValues.containsKey(k) ? iValues.get(k) : iInit.get(k);
	}

	/** The column as text; null for null. Whole numbers have no decimals. */
	public String getString(String col) {
		Object v = get(col);
		if (v == null) return null;
		if (v instanceof Boolean) return ((Boolean) v) ? "1" : "0";
		if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
			// A double goes through its shortest decimal text: 2.50 gives "2.5", and 100.0 strips
			// to 1E+2, which setScale(0) turns back into "100".
			BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.valueOf(((Number) v).doubleValue());
			d = d.stripTrailingZeros();
			return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
		}
		return v.toString();
	}

	/** The column as a long: 0 for null, 1/0 for a Boolean, epoch milliseconds for a date. */
	public long getLong(String col) throws MException {
		Object v = get(col);
		if (v == null) return 0;
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
		if (v instanceof Date) return ((Date) v).getTime();
		String s = v.toString().trim();
		if (s.isEmpty()) return 0;
		try {
			// Text is parsed as a decimal and the fraction dropped: "12.9" gives 12.
			return new BigDecimal(s).longValue();
		} catch (NumberFormatException e) {
			throw new MException("[MDataSet][GetLong] Error: " + iTable + "." + col + " is not a number: " + s);
		}
	}

	public int getInt(String col) throws MException {
		// A narrowing cast: values outside the int range wrap.
		return (int) getLong(col);
	}

	/** The row's &lt;table&gt;id, 0 when it has none yet. */
	public long getId() throws MException {
		return getLong(idColumn(iTable));
	}

	public Object getClientObject() {
		return iClientObject;
	}

	public void setClientObject(Object clientObject) {
		iClientObject = clientObject;
	}

	// ---------------------------------------------------------------- state

	/** Whether a value set differs from the column's initial value. */
	public boolean isModified() {
		return !modified().isEmpty();
	}

	/** Whether the row was read from, or written to, the database. */
	public boolean isStored() {
		return iStored;
	}

	/** Drops the values set since, so the row has its initial values again. */
	public void init_from_initvalues() {
		iValues.clear();
	}

	/** Makes the values set the initial values (after they were written). */
	public void init_from_updates() {
		// Makes the written values the baseline, so isModified() is false afterwards.
		iInit.putAll(iValues);
		iValues.clear();
	}

	/**
	 * A copy of the row. With history: the same row, stored state and initial values included.
	 * Without: a new, unstored row holding the current values as values set, less the id and
	 * rowstamp, ready to be inserted as a new version.
	 */
	public MDataSet clone(boolean withHistory) {
		MDataSet c = new MDataSet(iMO, iTable);
		c.iNames.putAll(iNames);
		c.iClientObject = iClientObject;
		if (withHistory) {
			c.iInit.putAll(iInit);
			c.iValues.putAll(iValues);
			c.iStored = iStored;
		} else {
			c.iValues.putAll(current());
			// Without id and rowstamp, an insert of the copy draws a fresh id.
			c.iValues.remove(idColumn(iTable).toLowerCase());
			c.iValues.remove(ROWSTAMP);
		}
		return c;
	}

	// ---------------------------------------------------------------- writes

	/** Inserts the row (every column that has a value), drawing its id when it has none. */
	public void insert() throws MException {
		insertRow("Insert");
	}

	public void insert$() throws MException {
		insertRow("Insert$");
	}

	/**
	 * The INSERT statement of the row, with literal values, for running later (on any connection);
	 * nothing is run but the draw of the id when it has none. Strings are quoted, numbers plain,
	 * Booleans 1/0, dates a timestamp literal of the MO's dialect, null NULL.
	 */
	public String insert_getSQL() throws MException {
		Map<String, Object> row = insertValues();
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			if (cols.length() > 0) {
				cols.append(", ");
				vals.append(", ");
			}
			cols.append(iNames.get(e.getKey()));
			vals.append(literal(e.getValue()));
		}
		return "insert into " + iTable + " (" + cols + ") values (" + vals + ")";
	}

	/** Writes the modified columns of the stored row, found by its id. */
	public void update$() throws MException {
		if (!iStored) throw new MException("[MDataSet][Update$] Error: " + iTable + " row is not stored");
		long id = getId();
		String idKey = idColumn(iTable).toLowerCase();
		Map<String, Object> mod = modified();
		// The id and rowstamp are never in the SET list. The id is only used to find the row.
		mod.remove(idKey);
		mod.remove(ROWSTAMP);
		// Nothing modified means no statement is run.
		if (mod.isEmpty()) return;
		StringBuilder sql = new StringBuilder("update " + iTable + " set ");
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> e : mod.entrySet()) {
			if (!params.isEmpty()) sql.append(", ");
			sql.append(iNames.get(e.getKey())).append(" = ?");
			params.add(e.getValue());
		}
		sql.append(" where ").append(idColumn(iTable)).append(" = ?");
		params.add(id);
		run("Update$", sql.toString(), params);
	}

	/** Deletes the stored row, found by its id; the row is no longer stored. */
	public void delete() throws MException {
		if (!iStored) throw new MException("[MDataSet][Delete] Error: " + iTable + " row is not stored");
		run("Delete", "delete from " + iTable + " where " + idColumn(iTable) + " = ?", List.of((Object) getId()));
		// Cleared only after the delete ran, so a failed delete leaves the row stored.
		iStored = false;
	}

	private void insertRow(String method) throws MException {
		Map<String, Object> row = insertValues();
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String k : row.keySet()) {
			if (cols.length() > 0) {
				cols.append(", ");
				marks.append(", ");
			}
			cols.append(iNames.get(k));
			marks.append('?');
		}
		String sql = "insert into " + iTable + " (" + cols + ") values (" + marks + ")";
		XDBConnection xc = iMO.getDBConnection();
		run(method, sql, new ArrayList<>(row.values()));
		// Reached only when the insert ran. The id drawn by insertValues stays in the row even
		// when it fails, so a retry reuses it.
		xc.setLastId(MO.bareName(iTable), getId());
		iStored = true;
	}

	/** The columns an insert writes, the id drawn first when the row has none. */
	private Map<String, Object> insertValues() throws MException {
		MO.identifier(iTable, "Insert");
		String idCol = idColumn(iTable);
		String idKey = idCol.toLowerCase();
		// A column explicitly set to null also counts as having no id and draws one.
		if (get(idKey) == null) {
			long id = iMO.nextSeq(iTable);
			iNames.putIfAbsent(idKey, idCol);
			// The id goes into both the initial and the set values, so it is written but does not
			// make the row modified.
			iInit.put(idKey, id);
			iValues.put(idKey, id);
		}
		Map<String, Object> row = current();
		row.remove(ROWSTAMP);
		// Every column name is checked, since the names are written into the SQL text.
		for (String k : row.keySet())
			MO.identifier(iNames.get(k), "Insert");
		return row;
	}

	private void run(String method, String sql, List<Object> params) throws MException {
		Connection c = iMO.getDBConnection().getDBConn();
		// Locks the shared connection, as M21 does, so statements from other threads don't
		// interleave.
		synchronized (c) {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (int i = 0; i < params.size(); i++)
					MO.bind(ps, i + 1, params.get(i));
				ps.executeUpdate();
			} catch (SQLException e) {
				throw MO.sqlError("MDataSet", method, e, sql);
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private String key(String col) {
		String k = col.toLowerCase();
		iNames.putIfAbsent(k, col);
		return k;
	}

	/** The current view: initial values overlaid with the values set. */
	private Map<String, Object> current() {
		Map<String, Object> m = new LinkedHashMap<>(iInit);
		m.putAll(iValues);
		return m;
	}

	/** The values set that differ from their initial values. */
	private Map<String, Object> modified() {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : iValues.entrySet()) {
			String k = e.getKey();
			if (!iInit.containsKey(k) || !same(iInit.get(k), e.getValue())) m.put(k, e.getValue());
		}
		return m;
	}

	/** Equality across the types a column may hold: numbers and Booleans by value, dates by time. */
	static boolean same(Object a, Object b) {
		// null equals only null.
		if (a == null || b == null) return a == b;
		if (a instanceof Date && b instanceof Date) return ((Date) a).getTime() == ((Date) b).getTime();
		BigDecimal x = decimal(a);
		BigDecimal y = decimal(b);
		// Compared by value when at least one side is not a String: 1 equals "1.0", and true
		// equals 1. Two strings compare as text, so "1" and "1.0" differ.
		if (x != null && y != null && (!(a instanceof String) || !(b instanceof String))) return x.compareTo(y) == 0;
		// A date never equals a non-date.
		if (a instanceof Date || b instanceof Date) return false;
		return a.toString().equals(b.toString());
	}

	private static BigDecimal decimal(Object v) {
		if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		if (v instanceof BigDecimal) return (BigDecimal) v;
		// valueOf uses the double's decimal text, so 0.1 stays 0.1 instead of its binary
		// expansion.
		if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
		if (v instanceof Number) return new BigDecimal(v.toString());
		if (v instanceof String) {
			try {
				return new BigDecimal(((String) v).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** A value as an SQL literal. */
	private String literal(Object v) throws MException {
		if (v == null) return "NULL";
		if (v instanceof Boolean) return ((Boolean) v) ? "1" : "0";
		if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// NaN and infinities have no SQL literal and are written as NULL.
			if (Double.isNaN(d) || Double.isInfinite(d)) return "NULL";
			// Plain notation avoids exponents: 1.0E10 gives 10000000000.
			return BigDecimal.valueOf(d).toPlainString();
		}
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Number) return v.toString();
		if (v instanceof Date) return MDate.dbToDate(iMO, (Date) v);
		if (v instanceof byte[]) throw new MException("[MDataSet][Insert_getSQL] Error: binary value in " + iTable);
		return "'" + MDataString.toSQL(v.toString()) + "'";
	}

	private static String idColumn(String table) {
		return MO.bareName(table) + "id";
	}
}
