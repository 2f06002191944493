package mlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reconciles what is with what should be: add the keys that exist (each with a value, such as
 * its row id or row object), approve the keys that are wanted, then read the approved keys
 * (exist and wanted), the new ones (wanted, not there) and the deletes (there, not wanted).
 * Numeric keys are kept as their decimal text. The lists and maps handed out are copies.
 */
public class MSyncSet {

	/**
	 * Insertion order is kept so that getDeletes reports keys in the order they were added.
	 */
	private final LinkedHashMap<String, Object> iAdded = new LinkedHashMap<>();
	private final LinkedHashSet<String> iApproved = new LinkedHashSet<>();

	/** Adds an existing key with its value; a key already added throws MDuplicateKeyException. */
	public void add(String key, Object value) throws MDuplicateKeyException {
		if (iAdded.containsKey(key)) throw new MDuplicateKeyException("[MSyncSet][Add] Error: duplicate key " + key);
		iAdded.put(key, value);
	}

	/** Adds a numeric key, with the id as its value. */
	public void add(long id) throws MDuplicateKeyException {
		// The key is the decimal text, so add(42) has key "42" and value Long 42. The string key
		// "042" is a different key.
		add(Long.toString(id), id);
	}

	/** Adds numeric keys, each with its id as value; keys already added are kept as they are. */
	public void add(Set<Long> ids) {
		for (Long id : ids) {
			// Unlike add(String, Object), this skips duplicates silently and ignores null ids.
			if (id != null) iAdded.putIfAbsent(id.toString(), id);
		}
	}

	/** Marks a key as wanted. */
	public void approve(String key) {
		// Approving a key twice keeps its first position in the order.
		iApproved.add(key);
	}

	public void approve(long id) {
		// This matches add(long), since both use Long.toString.
		approve(Long.toString(id));
	}

	/** Empties the set: keys, values and approvals. */
	public void clear() {
		iAdded.clear();
		iApproved.clear();
	}

	/** Clears the approvals only. */
	public void reset() {
		iApproved.clear();
	}

	/** Whether the key was added. */
	public boolean containsKey(String key) {
		return iAdded.containsKey(key);
	}

	/** The value added (or replaced) for a key, or null. */
	public Object get(String key) {
		return iAdded.get(key);
	}

	/** Sets the value of a key (adding the key if it is not there). */
	public void replace(String key, Object value) {
		// A new key goes to the end of the add order. An existing key keeps its place.
		iAdded.put(key, value);
	}

	/** Removes a key, its value and its approval. */
	public void remove(String key) {
		iAdded.remove(key);
		iApproved.remove(key);
	}

	/** The keys both added and approved, in approval order. */
	public ArrayList<String> getApproved() {
		ArrayList<String> list = new ArrayList<>();
		for (String k : iApproved) {
			// Approved keys that were never added go to getNew, not here.
			if (iAdded.containsKey(k)) list.add(k);
		}
		return list;
	}

	public boolean hasApproved() {
		for (String k : iApproved) {
			if (iAdded.containsKey(k)) return true;
		}
		return false;
	}

	/** The keys approved but never added, in approval order. */
	public ArrayList<String> getNew() {
		ArrayList<String> list = new ArrayList<>();
		for (String k : iApproved) {
			if (!iAdded.containsKey(k)) list.add(k);
		}
		return list;
	}

	public boolean hasNew() {
		for (String k : iApproved) {
			if (!iAdded.containsKey(k)) return true;
		}
		return false;
	}

	/** The keys added but not approved, with their values, in the order they were added. */
	public HashMap<String, Object> getDeletes() {
		// The declared type is HashMap, but a LinkedHashMap keeps the add order.
		HashMap<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : iAdded.entrySet()) {
			if (!iApproved.contains(e.getKey())) map.put(e.getKey(), e.getValue());
		}
		return map;
	}
}
