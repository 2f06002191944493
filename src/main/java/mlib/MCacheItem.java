package mlib;

/**
 * An item stored in an MCache: it has an id unique within its block and carries the id of the
 * block it was put in. Items of a cache kept on disk must also be Serializable.
 */
public interface MCacheItem {

	long getCacheItemId();

	/**
	 * Set by the cache on add. Pass it together with the item id to get the item again.
	 */
	long getCacheBlockId();

	/** Called by the cache when it puts the item into a block. */
	void setCacheBlockId(long id);
}
