package mlib;

/**
 * Finds an element of an XO tree by name.
 */
public class XOLookup {

	/**
	 * The first descendant of root (depth-first, each node before its children) whose name is
	 * name; null when there is none or root is null. Names are compared exactly, as in XML.
	 */
	public static XO lookup(XO root, String name) {
		if (root == null || name == null) return null;
		for (XO c : root) {
			// root itself is never compared, only its descendants; a child's whole subtree is
			// searched before its next sibling.
			if (name.equals(c.iName)) return c;
			XO found = lookup(c, name);
			if (found != null) return found;
		}
		return null;
	}
}
