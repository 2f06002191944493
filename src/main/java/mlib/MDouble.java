package mlib;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MDouble {

	/** Rounds half up to the given number of decimals, e.g. 1.2345 to 3 places gives 1.235. */
	public static double round(double d, int places) {
		// BigDecimal.valueOf throws for NaN and infinities, so they are returned unchanged.
		if (Double.isNaN(d) || Double.isInfinite(d)) return d;
		// valueOf starts from the double's shortest decimal string, so 1.005 rounds to 1.01.
		return BigDecimal.valueOf(d).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** Null-safe unboxing: null gives 0. */
	public static double value(Double value) {
		return value == null ? 0 : value.doubleValue();
	}
}
