package csl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Aligns two key lists, e.g. the expected positions of a build and the positions of the actual
 * sub-assets.
 */
public class CSLListMerge {

	/**
	 * Pairs the entries of a and b that have equal keys and returns one line per pair or unpaired
	 * entry: {key, index in a, index in b}, an index being null when that side has no entry. The
	 * lines follow a's order, followed by the unpaired entries of b in b's order. A repeated key is
	 * paired in order of appearance (the first in a with the first in b, ...). null keys never
	 * pair, and a null list counts as empty. For example a = {x, y, x}, b = {x, z, x} gives
	 * {x,0,0}, {y,1,null}, {x,2,2}, {z,null,1}.
	 */
	public static ArrayList<String[]> merge(String[] a, String[] b) {
		if (a == null) a = new String[0];
		if (b == null) b = new String[0];
		HashMap<String, ArrayDeque<Integer>> free = new HashMap<String, ArrayDeque<Integer>>();
		for (int j = 0; j < b.length; j++) {
			// One FIFO queue of b positions per key. Polling it while walking a pairs repeated
			// keys in order of appearance.
			if (b[j] != null) free.computeIfAbsent(b[j], key -> new ArrayDeque<Integer>()).add(j);
		}
		boolean[] paired = new boolean[b.length];
		ArrayList<String[]> lines = new ArrayList<String[]>();
		for (int i = 0; i < a.length; i++) {
			// A null key in a never looks anything up, so it stays unpaired. Null entries of b are
			// never queued.
			ArrayDeque<Integer> js = a[i] == null ? null : free.get(a[i]);
			Integer j = js == null ? null : js.poll();
			if (j != null) paired[j] = true;
			lines.add(new String[] {a[i], String.valueOf(i), j == null ? null : String.valueOf(j)});
		}
		for (int j = 0; j < b.length; j++) {
			// The b entries never polled are appended in b's order, null keys included.
			if (!paired[j]) lines.add(new String[] {b[j], null, String.valueOf(j)});
		}
		return lines;
	}
}
