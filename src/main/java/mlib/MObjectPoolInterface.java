package mlib;

/**
 * An object kept by an MObjectPool. Implementations need a public (MO) constructor: the pool
 * creates them by class name, then calls setUniqueId and initialize, in that order.
 */
public interface MObjectPoolInterface {

	/** The pool's id for this object ("1", "2", ...), set before initialize. */
	void setUniqueId(String id);

	/**
	 * Called once, after setUniqueId. On an MException or runtime exception the pool calls destroy
	 * and discards the object.
	 */
	void initialize(MO mo) throws MException;

	/** Called when the object is released to the pool, before it is handed out again. */
	void resetForReuse();

	/** Called when the pool discards the object. */
	void destroy();
}
