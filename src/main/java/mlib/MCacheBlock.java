package mlib;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One block of an MCache: up to the cache's block size of items, by item id. Blocks are numbered
 * 1, 2, ... and written to disk as a whole.
 */
public class MCacheBlock implements Serializable {

	/**
	 * Block files are read back with this class. Changing this value, or the fields incompatibly,
	 * makes existing files fail to read.
	 */
	private static final long serialVersionUID = 1L;

	private final long iCacheBlockId;
	private final HashMap<Long, MCacheItem> iItemMap = new HashMap<>();

	MCacheBlock(long cacheBlockId) {
		iCacheBlockId = cacheBlockId;
	}

	public long getCacheBlockId() {
		return iCacheBlockId;
	}

	/** The block's items by item id (the block's own map). */
	public HashMap<Long, MCacheItem> getItemMap() {
		// The live map: the cache adds and removes items through it, and an evicted block is
		// written with its current contents.
		return iItemMap;
	}
}
