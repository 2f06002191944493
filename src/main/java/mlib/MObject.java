package mlib;

/**
 * A mutable holder, handed down so that a callee can record an object for its caller.
 */
public class MObject {

	/**
	 * Null until setObject is called; any type may be stored here.
	 */
	private Object iObject;

	public Object getObject() {
		return iObject;
	}

	public void setObject(Object object) {
		iObject = object;
	}
}
