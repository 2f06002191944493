package mlib;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic column types ("Varchar(30)", "Integer", ...) as type names of the connected database.
 */
public class XDBType {

	/**
	 * Group 1 is the name, which may hold inner spaces; group 2 is the length or precision; group
	 * 3 is the scale. "Decimal(12, 2)" gives "Decimal", 12, 2.
	 */
	private static final Pattern TYPE = Pattern.compile("\\s*([A-Za-z][A-Za-z0-9 ]*?)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?\\s*");

	/**
	 * The type name for the MO's database. Generic types: Varchar(n), Char(n), Integer, Smallint,
	 * Bigint (or Long), Decimal(p[,s]) (or Numeric), Double (or Float), Boolean (or YORN, a 0/1
	 * flag), Date, Timestamp (or DateTime), Clob (or Text), Blob; names ignore case.
	 */
	public static String convert_XFDB_to_database(MO mo, String genericType) throws MException {
		Matcher m = genericType == null ? null : TYPE.matcher(genericType);
		if (m == null || !m.matches())
			throw new MException("[XDBType][Convert] Error: unknown type " + genericType);
		// Inner spaces are removed, so "Long Varchar" matches "longvarchar".
		String t = m.group(1).toLowerCase().replace(" ", "");
		String n = m.group(2);
		String s = m.group(3);
		String size = n == null ? "" : "(" + n + (s == null ? "" : "," + s) + ")";
		XDBConnection c = mo.getDBConnection();
		// Every dialect other than DB2 and SQL Server is treated as Oracle.
		boolean ora = !c.isDB2() && !c.isSQLServer();
		switch (t) {
		case "varchar":
		case "varchar2":
		case "string":
			if (n == null) throw new MException("[XDBType][Convert] Error: " + genericType + " needs a length");
			// Any scale given is dropped: Varchar(30,2) gives varchar(30).
			return (ora ? "varchar2(" : "varchar(") + n + ")";
		case "char":
			// Char without a length becomes char(1).
			return "char" + (n == null ? "(1)" : "(" + n + ")");
		case "integer":
		case "int":
			return ora ? "number(10)" : c.isSQLServer() ? "int" : "integer";
		case "smallint":
			return ora ? "number(5)" : "smallint";
		case "bigint":
		case "long":
			return ora ? "number(19)" : "bigint";
		case "decimal":
		case "numeric":
		case "number":
			// Without a size, DB2 and SQL Server get decimal(31,10) while Oracle keeps a bare
			// number. Decimal(12,2) gives number(12,2) on Oracle.
			return (ora ? "number" : "decimal") + (size.isEmpty() && !ora ? "(31,10)" : size);
		case "double":
		case "float":
			return ora ? "float" : c.isSQLServer() ? "float" : "double";
		case "boolean":
		case "yorn":
			// A boolean is stored as a 0/1 number, not as a native boolean type.
			return ora ? "number(1)" : "smallint";
		case "date":
			return ora ? "date" : c.isSQLServer() ? "datetime" : "date";
		case "timestamp":
		case "datetime":
			return c.isSQLServer() ? "datetime" : "timestamp";
		case "clob":
		case "text":
		case "longvarchar":
			return c.isSQLServer() ? "varchar(max)" : "clob";
		case "blob":
			return c.isSQLServer() ? "varbinary(max)" : "blob";
		default:
			throw new MException("[XDBType][Convert] Error: unknown type " + genericType);
		}
	}
}
