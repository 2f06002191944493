package mlib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A tree node: a name, attributes ("args", names ignore case), a value, a client object, a parent
 * and an ordered list of children. XMLReader builds one node per XML element; other code builds
 * trees of subclasses. Iterating a node iterates its children. A node is Serializable, so its
 * value and client object must be too when a tree is serialized.
 */
public class XO implements Iterable<XO>, Serializable {

	/**
	 * Trees serialized under this value can no longer be read once it changes.
	 */
	private static final long serialVersionUID = 1L;

	// Package-private so that XMLReader and XOLookup can fill and read them.
	String iName;
	/**
	 * Keys differing only in case are one entry, so of "ID" and "id" the later value stays;
	 * entries iterate in case-insensitive order, not document order. A null name throws
	 * NullPointerException here and in getArg.
	 */
	final Map<String, String> iArgs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	Object iValue;
	private Object iClientObject;
	private XO iParent;
	private final ArrayList<XO> iChildren = new ArrayList<>();

	/** A node under parent (may be null); it is not added to the parent's children, see add. */
	public XO(XO parent) {
		iParent = parent;
	}

	/** Iterates the children. */
	@Override
	public Iterator<XO> iterator() {
		return iChildren.iterator();
	}

	/** Appends child to the children; it does not set the child's parent (see setParent). */
	public void add(XO child) {
		iChildren.add(child);
	}

	/** The attribute of that name (ignoring case), or null when there is none. */
	public String getArg(String name) {
		return iArgs.get(name);
	}

	public Object getClientObject() {
		return iClientObject;
	}

	public void setClientObject(Object clientObject) {
		iClientObject = clientObject;
	}

	/** The value; for an XML element its trimmed text as a String ("" when it has none). */
	public Object getValue() {
		return iValue;
	}

	public boolean hasParent() {
		return iParent != null;
	}

	public boolean hasChildren() {
		return !iChildren.isEmpty();
	}

	/** The parent, or null for a root. */
	public XO parent() {
		return iParent;
	}

	/**
	 * The ancestor level steps up: parent(0) is this node, parent(1) its parent, and so on; null
	 * when the tree is not that deep. A node at level L reaches the level-2 node with parent(L - 2).
	 */
	public XO parent(int level) {
		XO xo = this;
		// A level of zero or less returns this node.
		for (int i = 0; i < level && xo != null; i++) {
			xo = xo.iParent;
		}
		return xo;
	}

	/** The root of the tree (this node when it has no parent). */
	public XO top() {
		XO xo = this;
		// Parent links set through setParent must not form a cycle, or this loop and level() never
		// end.
		while (xo.iParent != null) {
			xo = xo.iParent;
		}
		return xo;
	}

	/** The depth: 1 for a root, 2 for its children, and so on. */
	public int level() {
		int level = 1;
		for (XO xo = iParent; xo != null; xo = xo.iParent) {
			level++;
		}
		return level;
	}

	/** The number of children. */
	public int size() {
		return iChildren.size();
	}

	/** The children (the node's own list, not a copy). */
	public ArrayList<XO> list() {
		// Changes to the returned list change this node's children; they set no parent links.
		return iChildren;
	}

	/** This node and all its descendants, depth-first, each node before its children. */
	public ArrayList<XO> walk() {
		ArrayList<XO> nodes = new ArrayList<>();
		walk(this, nodes);
		return nodes;
	}

	private static void walk(XO xo, ArrayList<XO> nodes) {
		nodes.add(xo);
		for (XO c : xo.iChildren) {
			// The recursion is as deep as the tree.
			walk(c, nodes);
		}
	}

	public void setName(String name) {
		iName = name;
	}

	/** Sets the parent link only; the caller adds the node to the parent's children. */
	public void setParent(XO parent) {
		iParent = parent;
	}

	/** The nodes from the root down to xo, both included; empty for null. */
	public static ArrayList<XO> pathFromTop(XO xo) {
		ArrayList<XO> path = new ArrayList<>();
		for (XO p = xo; p != null; p = p.iParent) {
			// Inserting at the front puts the root first: for a node at level 3 the list is root,
			// parent, node.
			path.add(0, p);
		}
		return path;
	}
}
