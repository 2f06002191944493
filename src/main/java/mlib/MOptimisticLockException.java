package mlib;

/**
 * A row changed since it was read: an update by its rowstamp touched no row.
 */
public class MOptimisticLockException extends MException {

	/**
	 * A fixed serialization version for this exception class.
	 */
	private static final long serialVersionUID = 1L;

	public MOptimisticLockException(String msg) {
		super(msg);
	}
}
