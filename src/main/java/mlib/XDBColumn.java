package mlib;

/**
 * A database column as MO.getIdentity reports it.
 */
public class XDBColumn {

	/** The column name, as the database spells it. */
	public String iName;

	/**
	 * Package-private, so columns are created only within mlib.
	 */
	XDBColumn(String name) {
		iName = name;
	}
}
