package mlib;

public class MBoolean {

	/** Database flag to boolean: 1 is true, anything else false. */
	public static boolean value(int flag) {
		// Only exactly 1 is true: 2 or -1 read as false.
		return flag == 1;
	}
}
