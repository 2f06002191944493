/*
 * Serializable cache item whose TreeMap keeps VMAssetAV values sorted by their long key. Every
 * instance reports item id 1, so VMCacheAV addresses it by block id alone. lock always returns
 * false and release does nothing.
 */
package vrex;

import java.io.Serializable;
import java.util.TreeMap;

import mlib.MCacheItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class VMCacheAVItem
	implements MCacheItem, Serializable {
	private final static Logger v8Logger = LogManager.getLogger(VMCacheAVItem.class);

	private static final long serialVersionUID = 1L;

	public TreeMap<Long, VMAssetAV> iAVMap;
	private long iCacheBlockId;

	public VMCacheAVItem() {
		this.iAVMap = new TreeMap<Long, VMAssetAV>();
	}

	public long getCacheItemId() {
		return 1;
	}

	public long getCacheBlockId() {
		return iCacheBlockId;
	}

	public void setCacheBlockId(long pCacheBlockId) {
		iCacheBlockId = pCacheBlockId;
	}

	public boolean lock(String pLockId) {
		// Locking is not supported
		return false;
	}

	public void release() {
	}

}
