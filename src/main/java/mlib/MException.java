package mlib;

/**
 * The library's checked exception; messages read "[Class][Method] Error: ...".
 */
public class MException extends Exception {

	private static final long serialVersionUID = 1L;

	public MException(String msg) {
		super(msg);
	}

	/**
	 * The message becomes the cause's toString().
	 */
	public MException(Throwable cause) {
		super(cause);
	}
}
