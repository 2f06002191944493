package mlib;

/**
 * Base of the logic objects: holds the session MO they work with.
 */
public class MLogic {

	private final MO iMO;

	public MLogic(MO mo) {
		iMO = mo;
	}

	public MO mo() {
		return iMO;
	}

	/**
	 * Asks the JVM to reclaim memory, e.g. after a large cache has been written.
	 */
	public static void freeMemory() {
		// This is only a request; the JVM may ignore it.
		System.gc();
	}
}
