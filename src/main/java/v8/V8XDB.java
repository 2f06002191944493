package v8;

import mlib.MO;
import mlib.XDBConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class V8XDB
{
	private static final Logger v8Logger = LogManager.getLogger(V8XDB.class);
	/**
	 * Connect util providing retries.<p>
	 * Blocks until the connection is secured.<br>
	 * Arg:<br>
	 *  <b>XDB-Connect-Pulse-Secs</b> (defaults to "10")
	 */
	public static void connect(MO pMO)
	{
		long mPulseSecs = Long.parseLong(pMO.getArg("XDB-Connect-Pulse-Secs", "10"));
		while (true)
		{
		    try
		    {
		    	XDBConnection.dbConn(pMO);
		    	return;
		    }
		    catch (Exception mx)
		    {
		    	v8Logger.error("Error: failed to connect. Trying again in "+mPulseSecs+" seconds", mx);
		    }
		    try
		    {
		    	// The pulse is given in seconds, e.g. 10 gives a 10000 ms sleep.
		    	Thread.sleep(mPulseSecs*1000);
		    }
		    catch (InterruptedException ix)
		    {
		    	// interruption is ignored; the retry loop continues
		    }
		}
	}
}
