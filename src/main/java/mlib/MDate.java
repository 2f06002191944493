package mlib;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: the clock, arithmetic by unit letter, display formats and SQL date literals.
 */
public class MDate {

	/** Adds amount units to d: H(our), D(ay), W(eek), M(onth), Y(ear); any other unit counts days. */
	public static Date add(Date d, char unit, double amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		switch (Character.toUpperCase(unit)) {
		case 'H':
			// Hours, weeks and days are fixed millisecond spans, so across a daylight saving
			// change the local clock time moves by an hour.
			return new Date(d.getTime() + Math.round(amount * 3600000d));
		case 'W':
			return new Date(d.getTime() + Math.round(amount * 7 * 86400000d));
		case 'M':
		case 'Y':
			double months = Character.toUpperCase(unit) == 'Y' ? amount * 12 : amount;
			// The cast truncates toward zero, so -1.5 months is -1 month and -15 days.
			int whole = (int) months;
			// Calendar clamps the day to the month's end, e.g. Jan 31 plus one month gives the
			// last day of February.
			c.add(Calendar.MONTH, whole);
			// A month fraction counts as 30 days, e.g. 1.5 months is one month plus 1296000
			// seconds (15 days).
			c.add(Calendar.SECOND, (int) Math.round((months - whole) * 30 * 86400));
			return c.getTime();
		default:
			return new Date(d.getTime() + Math.round(amount * 86400000d));
		}
	}

	/** Epoch milliseconds of d with the milliseconds cleared. */
	public static long clearMillis(Date d) {
		// For example, 1700000000123 gives 1700000000000.
		return d.getTime() / 1000 * 1000;
	}

	/** Sets d, in place, to midnight of its day, and returns it. */
	public static Date clearTime(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The caller's Date object is changed as well as returned.
		d.setTime(c.getTimeInMillis());
		return d;
	}

	public static Date dateNow() {
		return new Date();
	}

	/** The current date and time for a session (the local clock); mo may be null. */
	public static Date dateNow(MO mo) {
		return new Date();
	}

	/** Display date, e.g. "2024-01-31"; null gives "". */
	public static String userDate(Date d) {
		// The format is made on each call because SimpleDateFormat is not thread-safe; it uses the
		// default time zone.
		return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/** Display date and time, e.g. "2024-01-31 23:59:00"; null gives "". */
	public static String userDateTime(Date d) {
		return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/** A SQL timestamp literal of d in the dialect of the MO's connection. */
	public static String dbToDate(MO mo, Date d) throws MException {
		String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
		// SQL Server style 120 reads yyyy-mm-dd hh:mi:ss, the same layout as s.
		if (mo.getDBConnection().isSQLServer()) return "convert(datetime,'" + s + "',120)";
		return "timestamp '" + s + "'";
	}

	/** The same for epoch milliseconds (a validation time index). */
	public static String dbToDate(MO mo, long vi) throws MException {
		return dbToDate(mo, new Date(vi));
	}

	/** A bind value for a timestamp parameter. */
	public static Timestamp getTimeStamp(long vi) {
		return new Timestamp(vi);
	}
}
