package mlib;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Progress of a counted loop, and a stopwatch. The service has no console to draw on, so print()
 * only logs at debug level, once per tenth of the count.
 */
public class MProgressLine {

	private static final Logger v8Logger = LogManager.getLogger(MProgressLine.class);

	private int iCount;
	private int iDone;
	private int iLoggedTenths;
	private String iTitle = "";
	private long iStart = System.nanoTime();
	private long iElapsedNanos;

	/** The number of items print() will be called for. */
	public void setCount(int n) {
		iCount = n;
		iDone = 0;
		iLoggedTenths = 0;
	}

	public void setTitle(String t) {
		iTitle = t == null ? "" : t;
	}

	/** Counts one item; logs when another tenth of the count is done. */
	public void print() {
		iDone++;
		// The count goes up even when nothing is logged. A count of 0 or less turns logging off
		// and avoids dividing by zero.
		if (iCount <= 0 || !v8Logger.isDebugEnabled()) return;
		// The product is taken as a long so it cannot overflow, and it is capped at 10 past the
		// count. For example, 7 of 20 gives 3 tenths, logged as "30% (7/20)".
		int tenths = (int) Math.min(10, (long) iDone * 10 / iCount);
		if (tenths > iLoggedTenths) {
			iLoggedTenths = tenths;
			v8Logger.debug(iTitle.trim() + (iTitle.isBlank() ? "" : ": ") + (tenths * 10) + "% (" + iDone + "/" + iCount + ")");
		}
	}

	/** Starts (or restarts) the stopwatch; it also runs from construction. */
	public void start_stopWatch() {
		iStart = System.nanoTime();
	}

	/** Records the time since the start; a later stop records a later time. */
	public void stop_stopWatch() {
		iElapsedNanos = System.nanoTime() - iStart;
	}

	/** Stops the stopwatch and returns the milliseconds since the start. */
	public long stop_stopWatch_getTime() {
		stop_stopWatch();
		// Nanoseconds are truncated to whole milliseconds.
		return iElapsedNanos / 1000000L;
	}
}
