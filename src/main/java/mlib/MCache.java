package mlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A block-structured object cache. Items (MCacheItem) are added to the newest block until it
 * holds itemsPerBlock items, or already holds an item with the same id, and then to a new block;
 * blocks are numbered 1, 2, ... and an item is found again by its item id and block id.
 * <p>
 * With a cache path the cache is kept on disk: each block is serialized (with its items, which
 * must be Serializable) to the file "block-&lt;n&gt;.mcb" in the cache directory, and at most
 * maxBlocksInMemory blocks stay in memory. Loading a block beyond that writes the least recently
 * used one to disk and drops it from memory; items are changed in place by their users, so an
 * evicted block is always written unless its file already holds the same bytes. Each block read
 * from disk counts in iBlockLoadCounter.
 * <p>
 * Modes: "DeleteCacheOnStart" empties the directory first; "VirtualCache" (or a null path) keeps
 * every block in memory and never touches the disk, so nothing is ever evicted and maxBlocks does
 * not apply. Any other mode with a path keeps the blocks already in the directory.
 * <p>
 * All methods are synchronized on the cache.
 */
public class MCache {

	private static final Logger v8Logger = LogManager.getLogger(MCache.class);

	private static final String BLOCK_PREFIX = "block-";
	private static final String BLOCK_SUFFIX = ".mcb";

	/** Blocks read from disk; callers reset it to count the loads of one task. */
	public int iBlockLoadCounter;
	/** The cache directory, or null for a memory-only cache. */
	public String iCachePath;

	private final boolean iOnDisk;
	private final int iItemsPerBlock;
	private final int iMaxBlocks;
	/** The blocks in memory, least recently used first. */
	private final LinkedHashMap<Long, MCacheBlock> iBlocks = new LinkedHashMap<>(16, 0.75f, true);
	/** SHA-256 of each block file as last written or read, to skip rewriting unchanged blocks. */
	private final HashMap<Long, byte[]> iFileDigests = new HashMap<>();
	private long iLastBlockId;

	public MCache(MO mo, String cachePath, String mode, int itemsPerBlock, int maxBlocksInMemory) throws MException {
		iCachePath = cachePath;
		// Sizes below 1 are raised to 1.
		iItemsPerBlock = Math.max(1, itemsPerBlock);
		iMaxBlocks = Math.max(1, maxBlocksInMemory);
		iOnDisk = cachePath != null && !"VirtualCache".equalsIgnoreCase(mode);
		if (iOnDisk) {
			if ("DeleteCacheOnStart".equalsIgnoreCase(mode)) deleteCache(cachePath);
			File dir = new File(cachePath);
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new MException("[MCache][Init] Error: can't create cache directory " + cachePath);
			// Blocks kept from an earlier run go on being numbered after the highest one.
			for (File f : MFileView.view(cachePath)) {
				// Files not named block-<n>.mcb give 0 and leave the numbering alone.
				iLastBlockId = Math.max(iLastBlockId, blockIdOf(f.getName()));
			}
		}
	}

	/**
	 * Deletes the cache at path: the files in the directory and the directory (or path itself when
	 * it is a file). A path that does not exist is no error; a file that can't be deleted is.
	 */
	public static void deleteCache(String path) throws MException {
		if (path == null) return;
		File f = new File(path);
		if (!f.exists()) return;
		try {
			if (f.isDirectory()) {
				for (File c : MFileView.view(path)) {
					Files.delete(c.toPath());
				}
			}
			Files.delete(f.toPath());
		} catch (IOException | SecurityException e) {
			throw new MException("[MCache][DeleteCache] Error: can't delete " + path + ": " + e);
		}
	}

	/** Puts item into the newest block, or a new one, and sets its block id. */
	public synchronized void add(MO mo, MCacheItem item) throws MException {
		long itemId = item.getCacheItemId();
		// Fetching the newest block may read it back from disk and count as a load.
		MCacheBlock b = iLastBlockId == 0 ? null : block(iLastBlockId);
		// A repeated item id opens a new block rather than replacing, so the earlier item stays
		// reachable under its old block id.
		if (b == null || b.getItemMap().size() >= iItemsPerBlock || b.getItemMap().containsKey(itemId)) {
			b = new MCacheBlock(++iLastBlockId);
			iBlocks.put(b.getCacheBlockId(), b);
		}
		item.setCacheBlockId(b.getCacheBlockId());
		b.getItemMap().put(itemId, item);
		// The block just filled is kept, so eviction never drops the block the item went into.
		evict(b);
	}

	/** The item itemId of block blockId, reading the block from disk if needed; null when absent. */
	public synchronized MCacheItem get(MO mo, long itemId, long blockId) throws MException {
		MCacheBlock b = block(blockId);
		return b == null ? null : b.getItemMap().get(itemId);
	}

	/** Block n (1, 2, ...), reading it from disk if needed; null past the last block. */
	public synchronized MCacheBlock getBlock(MO mo, int n) throws MException {
		return block(n);
	}

	/** Drops the item itemId from block blockId, if it is there. */
	public synchronized void remove(MO mo, long itemId, long blockId) throws MException {
		MCacheBlock b = block(blockId);
		if (b != null) b.getItemMap().remove(itemId);
	}

	/**
	 * Writes every block in memory to disk (nothing for a memory-only cache). With freeMemory the
	 * blocks are then dropped from memory and read back when next used.
	 */
	public synchronized void save(MO mo, boolean freeMemory) throws MException {
		if (!iOnDisk) return;
		for (MCacheBlock b : iBlocks.values()) {
			write(b);
		}
		// Cleared only after every write succeeded. A failing write throws with all blocks still
		// in memory.
		if (freeMemory) iBlocks.clear();
	}

	/** Marks the end of the initial load of the cache; logs its size. */
	public synchronized void loadCompleted() {
		if (v8Logger.isDebugEnabled())
			v8Logger.debug("[MCache] Load completed: " + iLastBlockId + " block" + (iLastBlockId == 1 ? "" : "s") + ", "
				+ iBlocks.size() + " in memory" + (iCachePath == null ? "" : ", path " + iCachePath));
	}

	/** The block by id, from memory or disk (then it counts as a load); null when there is none. */
	private MCacheBlock block(long blockId) throws MException {
		// Ids outside 1..iLastBlockId give null without touching the disk.
		if (blockId < 1 || blockId > iLastBlockId) return null;
		MCacheBlock b = iBlocks.get(blockId);
		// A memory-only cache never evicts, so a block missing from memory does not exist.
		if (b != null || !iOnDisk) return b;
		b = read(blockId);
		// A missing file gives null and does not count as a load.
		if (b == null) return null;
		iBlockLoadCounter++;
		iBlocks.put(blockId, b);
		evict(b);
		return b;
	}

	/** Writes the least recently used blocks, except keep, to disk until few enough are in memory. */
	private void evict(MCacheBlock keep) throws MException {
		if (!iOnDisk) return;
		Iterator<Map.Entry<Long, MCacheBlock>> it = iBlocks.entrySet().iterator();
		// Stops once few enough blocks remain, or when only keep is left to skip. Example: max 2
		// with LRU blocks A, B and keep: A is written and dropped, and the loop stops.
		while (iBlocks.size() > iMaxBlocks && it.hasNext()) {
			MCacheBlock b = it.next().getValue();
			if (b == keep) continue;
			write(b);
			// Removed only after its write succeeded. A failed write throws and leaves the block
			// in memory.
			it.remove();
		}
	}

	private File blockFile(long blockId) {
		return new File(iCachePath, BLOCK_PREFIX + blockId + BLOCK_SUFFIX);
	}

	private static long blockIdOf(String fileName) {
		if (!fileName.startsWith(BLOCK_PREFIX) || !fileName.endsWith(BLOCK_SUFFIX)) return 0;
		try {
			return Long.parseLong(fileName.substring(BLOCK_PREFIX.length(), fileName.length() - BLOCK_SUFFIX.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void write(MCacheBlock b) throws MException {
		long id = b.getCacheBlockId();
		File f = blockFile(id);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(b);
			}
			byte[] data = bytes.toByteArray();
			byte[] digest = digest(data);
			// The rewrite is skipped only when the file exists and the new bytes hash to the
			// digest of its last write or read. Without a digest the block is always written.
			if (digest != null && f.isFile() && Arrays.equals(digest, iFileDigests.get(id))) return;
			// Written beside the block and then moved, so a failed write leaves the old file intact.
			Path tmp = new File(iCachePath, BLOCK_PREFIX + id + ".tmp").toPath();
			Files.write(tmp, data);
			try {
				// An atomic replace is tried first. A plain replace is the fallback where the file
				// system can't move atomically.
				Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// Recorded only after the move, so a failed write never leaves a digest for bytes that
			// are not on disk.
			iFileDigests.put(id, digest);
		} catch (IOException e) {
			throw new MException("[MCache][Write] Error: can't write block " + id + " to " + f + ": " + e);
		}
	}

	private MCacheBlock read(long blockId) throws MException {
		File f = blockFile(blockId);
		if (!f.isFile()) return null;
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			MCacheBlock b;
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
				b = (MCacheBlock) in.readObject();
			}
			// A file whose contents belong to another block number is rejected rather than loaded
			// under the wrong id.
			if (b.getCacheBlockId() != blockId)
				throw new MException("[MCache][Read] Error: " + f + " holds block " + b.getCacheBlockId());
			// Keeps the digest of the bytes read, so an evicted block is not rewritten when
			// re-serializing it yields the same bytes.
			iFileDigests.put(blockId, digest(data));
			return b;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new MException("[MCache][Read] Error: can't read block " + blockId + " from " + f + ": " + e);
		}
	}

	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every JDK has SHA-256; without it each evicted block is simply rewritten.
			return null;
		}
	}
}
