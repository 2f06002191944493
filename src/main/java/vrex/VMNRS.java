package vrex;

public class VMNRS extends VMNR {

	/**
	 * <br>checks whether the serial number range is valid
	*/

    public static boolean isValid ( String serialNumberRange )
    {
        // Delegates unchanged to the shared range check.
        return VMNR.isValid( serialNumberRange );
    }

    /**
     * <br>tidies the serial number range into standard format
     */

    public static String format ( String serialNumberRange )
    {
        // Delegates unchanged to the shared range formatter.
        return VMNR.format( serialNumberRange );
    }

}
