package mlib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A JDBC connection and its dialect. The dialect comes from the ini setting that holds the JDBC
 * address: xdb-connect-oracle, xdb-connect-db2 or xdb-connect-sqlserver; xdb-user and
 * xdb-password give the login and xdb-schema-name the schema.
 */
public class XDBConnection {

	public static enum DBProductName { ORACLE, DB2, SQLSERVER }

	private final DBProductName iProduct;
	private final String iSchema;
	private final String iConnect;
	private final String iUser;
	private final String iPassword;
	private final Connection iConn;
	private boolean iExtFlag;
	/**
	 * Concurrent maps, because one connection may serve several threads. Table names are
	 * lower-cased, so their case does not matter.
	 */
	private final Map<String, Long> iLastIds = new ConcurrentHashMap<>();
	private final Map<String, String> iIdentityNames = new ConcurrentHashMap<>();

	private XDBConnection(DBProductName p, String schema, String connect, String user, String password) throws MException {
		iProduct = p;
		iSchema = schema;
		iConnect = connect;
		// A null login is passed to the driver as "".
		iUser = user == null ? "" : user;
		iPassword = password == null ? "" : password;
		try {
			iConn = DriverManager.getConnection(connect, iUser, iPassword);
			// Auto-commit is off, so every change needs an explicit commit.
			iConn.setAutoCommit(false);
		} catch (SQLException e) {
			throw new MException(e);
		}
	}

	/** Opens the connection that the MO's ini describes and makes it the MO's connection. */
	public static XDBConnection dbConn(MO mo) throws MException {
		String[] login = getLogin(mo);
		// The enum order decides which setting wins when several are present: oracle, then db2,
		// then sqlserver.
		for (DBProductName p : DBProductName.values()) {
			String connect = mo.getArg("xdb-connect-" + p.name().toLowerCase());
			if (connect != null) {
				XDBConnection c = dbConn(p, login[1], connect, login[2], login[3]);
				// The new connection replaces the MO's connection.
				mo.setDBConnection(c);
				return c;
			}
		}
		throw new MException("[XDBConnection][DBConn] Error: no xdb-connect-oracle, xdb-connect-db2 or xdb-connect-sqlserver setting");
	}

	public static XDBConnection dbConn(DBProductName p, String schema, String connect, String user, String password) throws MException {
		return new XDBConnection(p, schema, connect, user, password);
	}

	/** The login of the ini: { connect, schema, user, password }. */
	public static String[] getLogin(MO mo) {
		String connect = null;
		// This uses the same order as dbConn. connect stays null when no setting exists.
		for (DBProductName p : DBProductName.values())
			if (connect == null) connect = mo.getArg("xdb-connect-" + p.name().toLowerCase());
		// The schema may be null, while user and password default to "".
		return new String[] {connect, mo.getArg("xdb-schema-name"), mo.getArg("xdb-user", ""), mo.getArg("xdb-password", "")};
	}

	public DBProductName getDBProductName() {
		return iProduct;
	}

	public String getConnect() {
		return iConnect;
	}

	public String getUserName() {
		return iUser;
	}

	public String getPassword() {
		return iPassword;
	}

	String getSchema() {
		return iSchema;
	}

	public boolean isDB2() {
		return iProduct == DBProductName.DB2;
	}

	public boolean isOracle() {
		return iProduct == DBProductName.ORACLE;
	}

	public boolean isSQLServer() {
		return iProduct == DBProductName.SQLSERVER;
	}

	public Connection getDBConn() {
		return iConn;
	}

	/** Marks a connection opened for another user than the ini's (the multi-tenant service user). */
	public void setExtFlag(boolean flag) {
		iExtFlag = flag;
	}

	boolean isOpen() {
		try {
			return !iConn.isClosed();
		} catch (SQLException e) {
			// A failed check counts as not open.
			return false;
		}
	}

	/** The id of the row last inserted into a table on this connection (MO.currIdentity), or null. */
	Long getLastId(String table) {
		return iLastIds.get(table.toLowerCase());
	}

	void setLastId(String table, Long id) {
		// A null id removes the entry, since a ConcurrentHashMap cannot hold null values.
		if (id == null) iLastIds.remove(table.toLowerCase());
		else iLastIds.put(table.toLowerCase(), id);
	}

	/** A table's identity column as MO.getIdentity found it ("" for none), or null when not yet looked up. */
	String getIdentityName(String table) {
		return iIdentityNames.get(table.toLowerCase());
	}

	void putIdentityName(String table, String column) {
		// column must not be null, because the map rejects null values. Use "" for a table without
		// identity.
		iIdentityNames.put(table.toLowerCase(), column);
	}
}
