package mlib;

/**
 * A key that is already present was added again (MSyncSet.add).
 */
public class MDuplicateKeyException extends MException {

	/**
	 * Exceptions are Serializable; the fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	public MDuplicateKeyException(String msg) {
		super(msg);
	}
}
