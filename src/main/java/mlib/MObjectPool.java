package mlib;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A bounded pool of MObjectPoolInterface objects of one class. Objects are created by class name
 * through their public (MO) constructor, given an id "1", "2", ... with setUniqueId and then
 * initialized. The pool holds startSize objects from the start and creates more on demand, up to
 * maxSize. Thread-safe: acquire waits for a release when every object is busy.
 */
public class MObjectPool {

	private final MO iMO;
	private final String iClassName;
	private final int iStartSize;
	private final int iMaxSize;
	private final ArrayList<MObjectPoolInterface> iPool = new ArrayList<>();
	private final ArrayList<MObjectPoolInterface> iIdle = new ArrayList<>();
	private final Map<MObjectPoolInterface, Boolean> iBusy = new IdentityHashMap<>();
	private int iCreating;
	private long iNextId;

	/**
	 * Creates startSize objects at once. args is not used: the objects are built with their (MO)
	 * constructor only.
	 */
	public MObjectPool(MO mo, String className, String[] args, int startSize, int maxSize) throws MException {
		iMO = mo;
		iClassName = className;
		iStartSize = Math.max(0, startSize);
		// Never below startSize and never below 1: startSize 3 with maxSize 0 gives 3, and
		// startSize 0 with maxSize 0 gives 1.
		iMaxSize = Math.max(1, Math.max(maxSize, startSize));
		try {
			for (int i = 0; i < iStartSize; i++) {
				MObjectPoolInterface o = create(nextId());
				// The lists are only ever touched under the pool's lock.
				synchronized (this) {
					iPool.add(o);
					iIdle.add(o);
				}
			}
		} catch (MException e) {
			// Discard what was built so far, e.g. so that their cache files are removed.
			for (MObjectPoolInterface o : getPool()) {
				// This removes each object from the pool and calls its destroy. The object whose
				// initialize failed was already destroyed in create.
				destroy(o);
			}
			throw e;
		}
	}

	/**
	 * An idle object, or a new one while the pool is below maxSize. Otherwise, with wait set, waits
	 * up to waitMillis for a release; never returns null, and throws when no object came free.
	 */
	public MObjectPoolInterface acquire(boolean wait, int waitMillis) throws MException {
		String id;
		synchronized (this) {
			// The deadline is fixed once, so wakeups that find nothing free do not extend the
			// total wait.
			long deadline = System.currentTimeMillis() + Math.max(0, waitMillis);
			while (true) {
				MObjectPoolInterface o = takeIdle();
				if (o != null) return o;
				// iCreating counts places reserved by threads still building an object, so
				// concurrent acquires cannot go past maxSize.
				if (iPool.size() + iCreating < iMaxSize) {
					// Reserve the place; the object is built outside the lock, as initialize can be slow.
					iCreating++;
					id = nextId();
					break;
				}
				long left = deadline - System.currentTimeMillis();
				if (!wait || left <= 0)
					throw new MException("[MObjectPool][Acquire] Error: no object available within " + (wait ? waitMillis : 0) + " ms");
				try {
					// A release, a destroy or a finished creation wakes this wait. The loop then
					// checks again.
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new MException("[MObjectPool][Acquire] Error: interrupted while waiting for an object");
				}
			}
		}
		// When create throws, o stays null. The finally then gives back the reserved place and
		// wakes waiters, so one of them may try again.
		MObjectPoolInterface o = null;
		try {
			o = create(id);
		} finally {
			synchronized (this) {
				iCreating--;
				if (o != null) {
					iPool.add(o);
					iBusy.put(o, Boolean.TRUE);
				}
				notifyAll();
			}
		}
		return o;
	}

	/** An idle object, or null when none is idle; never creates one. */
	public synchronized MObjectPoolInterface acquireNoCreate() {
		return takeIdle();
	}

	/** Returns an acquired object to the pool; an object that is not busy in this pool is ignored. */
	public void release(MObjectPoolInterface o) {
		if (o == null) return;
		synchronized (this) {
			// The busy mark is removed first, under the lock. A second release of the same object
			// returns here, so it never enters iIdle twice.
			if (iBusy.remove(o) == null) return;
		}
		try {
			// This runs outside the lock. The finally returns the object to iIdle even when
			// resetForReuse throws.
			o.resetForReuse();
		} finally {
			synchronized (this) {
				iIdle.add(o);
				notifyAll();
			}
		}
	}

	/** Removes o from the pool and calls its destroy(); null or an object not in the pool is ignored. */
	public void destroy(MObjectPoolInterface o) {
		if (o == null) return;
		synchronized (this) {
			// Objects are matched by identity, as in the busy map, not by equals.
			if (!removeIdentical(iPool, o)) return;
			removeIdentical(iIdle, o);
			iBusy.remove(o);
			// A place is free, so a waiting acquire may create a new object.
			notifyAll();
		}
		// This is called outside the lock, after the object is already gone from every list.
		o.destroy();
	}

	/** All objects of the pool, idle and busy (a copy). */
	public synchronized ArrayList<MObjectPoolInterface> getPool() {
		return new ArrayList<>(iPool);
	}

	/** The number of objects beyond startSize, i.e. those created on demand. */
	public synchronized int getTransientSize() {
		return Math.max(0, iPool.size() - iStartSize);
	}

	private MObjectPoolInterface takeIdle() {
		if (iIdle.isEmpty()) return null;
		// Idle objects are handed out oldest first.
		MObjectPoolInterface o = iIdle.remove(0);
		iBusy.put(o, Boolean.TRUE);
		return o;
	}

	/**
	 * Ids start at "1". The method is synchronized because the constructor calls it outside the
	 * lock.
	 */
	private synchronized String nextId() {
		return Long.toString(++iNextId);
	}

	private MObjectPoolInterface create(String id) throws MException {
		Object o;
		try {
			o = Class.forName(iClassName).getConstructor(MO.class).newInstance(iMO);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			// An MException thrown by the constructor itself is passed on unchanged.
			if (t instanceof MException) throw (MException) t;
			throw new MException("[MObjectPool][Create] Error: can't create " + iClassName + ": " + t);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new MException("[MObjectPool][Create] Error: can't create " + iClassName + ": " + e);
		}
		if (!(o instanceof MObjectPoolInterface))
			throw new MException("[MObjectPool][Create] Error: " + iClassName + " does not implement MObjectPoolInterface");
		MObjectPoolInterface po = (MObjectPoolInterface) o;
		po.setUniqueId(id);
		try {
			po.initialize(iMO);
		} catch (MException | RuntimeException e) {
			try {
				// A partly initialized object gets its destroy call before it is dropped.
				po.destroy();
			} catch (RuntimeException ignored) {
				// The initialize failure is the one to report.
			}
			throw e;
		}
		return po;
	}

	private static boolean removeIdentical(ArrayList<MObjectPoolInterface> list, MObjectPoolInterface o) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == o) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}
}
