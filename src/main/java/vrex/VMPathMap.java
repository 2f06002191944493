/*
 * Maps a step string such as "<9><5>", or "<>" for the empty path, to a path id. get returns 0 for
 * unknown strings, and print logs every entry at debug level.
 */
package vrex;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMPathMap {
	
	private static final Logger v8Logger = LogManager.getLogger(VMPathMap.class);
	
	public HashMap<String, Long> iMap;
	
	public VMPathMap() {
		iMap = new HashMap<String, Long>();
	}
	
	public void put(String steps, long value) {
		iMap.put(steps, value);
	}
	public long get(String steps) {
		Long p = iMap.get(steps);
		if (p == null) {
			return 0;
		} else {
			return p.longValue();
		}
	}
	public void print() {
		for (Map.Entry<String, Long> e : iMap.entrySet()) {
			v8Logger.debug(" - " + e.getKey() + " -> " + e.getValue());
		}
	}
}
