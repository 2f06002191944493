package mlib;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session: the ini settings, the session objects and the current database connection.
 */
public class MO {

	private final Map<String, String> iArgs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> iSessionObjects = new ConcurrentHashMap<>();
	private XDBConnection iDBConnection;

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
		return iDBConnection != null && iDBConnection.isOpen();
	}

	public XDBConnection getDBConnection() throws MException {
		if (iDBConnection == null) throw new MException("[MO][DBConnection] Error: no database connection");
		return iDBConnection;
	}

	public void setDBConnection(XDBConnection c) {
		iDBConnection = c;
	}
}
