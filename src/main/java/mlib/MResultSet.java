package mlib;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * A forward-only cursor over the rows of MO.select: columns are numbered from 1, or found by name
 * with getColumn. Closing it also closes its statement; it closes itself when next() runs out of
 * rows. Cursor calls hold the connection's lock, as every MO call does, because one connection may
 * serve several threads.
 */
public class MResultSet {

	/**
	 * The connection serves only as the lock shared with MO.
	 */
	private final Connection iLock;
	private final Statement iStatement;
	private final ResultSet iRS;
	private final String iSQL;
	private boolean iClosed;

	MResultSet(Connection lock, Statement st, ResultSet rs, String sql) {
		iLock = lock;
		iStatement = st;
		iRS = rs;
		iSQL = sql;
	}

	public boolean next() throws MException {
		synchronized (iLock) {
			// After a close, next keeps returning false instead of throwing.
			if (iClosed) return false;
			try {
				if (iRS.next()) return true;
			} catch (SQLException e) {
				throw error("Next", e);
			}
			// Running out of rows closes both the result set and its statement.
			close();
			return false;
		}
	}

	public void close() throws MException {
		synchronized (iLock) {
			if (iClosed) return;
			// The flag is set first, so a second close does nothing.
			iClosed = true;
			try {
				iRS.close();
				iStatement.close();
			} catch (SQLException e) {
				throw error("Close", e);
			}
		}
	}

	/** The column of the current row by name (names ignore case), typed as getObject. */
	public Object getColumn(String name) throws MException {
		// An unknown column name becomes an MException, like any SQL error.
		return read("GetColumn", () -> value(iRS, iRS.findColumn(name)));
	}

	/** A date or timestamp column as java.util.Date; null for SQL NULL. */
	public Date getDate(int i) throws MException {
		return read("GetDate", () -> {
			Timestamp t = iRS.getTimestamp(i);
			// Time below the millisecond is dropped in the conversion to Date.
			return t == null ? null : new Date(t.getTime());
		});
	}

	/** 0 for SQL NULL. */
	public double getDouble(int i) throws MException {
		return read("GetDouble", () -> iRS.getDouble(i));
	}

	/** 0 for SQL NULL. */
	public int getInt(int i) throws MException {
		return read("GetInt", () -> iRS.getInt(i));
	}

	/** 0 for SQL NULL. */
	public long getLong(int i) throws MException {
		return read("GetLong", () -> iRS.getLong(i));
	}

	/**
	 * The column as an object: whole numbers as Long, other numbers as Double, character data
	 * (CLOBs too) as String, dates as java.sql.Timestamp, binary data as byte[]; null for SQL NULL.
	 */
	public Object getObject(int i) throws MException {
		return read("GetObject", () -> value(iRS, i));
	}

	public String getString(int i) throws MException {
		return read("GetString", () -> iRS.getString(i));
	}

	private interface Read<T> {
		T get() throws SQLException;
	}

	/** One read of the current row, under the connection lock; an SQL error becomes an MException. */
	private <T> T read(String method, Read<T> r) throws MException {
		synchronized (iLock) {
			try {
				return r.get();
			} catch (SQLException e) {
				throw error(method, e);
			}
		}
	}

	/** The underlying JDBC result set (for MDataSet, which reads whole rows). */
	ResultSet resultSet() {
		return iRS;
	}

	Connection lock() {
		return iLock;
	}

	private MException error(String method, SQLException e) {
		return MO.sqlError("MResultSet", method, e, iSQL);
	}

	/** Column i of the current row of rs, typed as getObject describes. */
	static Object value(ResultSet rs, int i) throws SQLException {
		Object v = rs.getObject(i);
		if (v == null) return null;
		ResultSetMetaData md = rs.getMetaData();
		int type = md.getColumnType(i);
		// A column with scale > 0 stays Double even for whole values. NUMERIC(10,2) 5.00 gives
		// 5.0, while NUMERIC(10,0) 5 gives Long 5.
		if (type == Types.NUMERIC || type == Types.DECIMAL) return number(v, md.getScale(i) > 0);
		return normalize(v);
	}

	/** The same typing for a value whose column type is not known. */
	static Object normalize(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			long n = c.length();
			// An empty CLOB gives "" without reading it. getSubString counts from 1, and the cast
			// limits reads to int range.
			return n == 0 ? "" : c.getSubString(1, (int) n);
		}
		// A number whose column type is unknown becomes a Long when it is whole.
		if (v instanceof Number) return number(v, false);
		return v;
	}

	private static Object number(Object v, boolean fractional) {
		if (v instanceof Long) return v;
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
		if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
		BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v
				: v instanceof BigInteger ? new BigDecimal((BigInteger) v) : new BigDecimal(v.toString());
		if (!fractional) {
			try {
				// This throws for a fraction or for a value out of long range, such as 2.5 or
				// 1E20. Those values become a double.
				return d.longValueExact();
			} catch (ArithmeticException e) {
				// not a whole number, or too large for a long
			}
		}
		// Large or very precise decimals may lose digits as a double.
		return d.doubleValue();
	}
}
