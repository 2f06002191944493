/*
 * Background thread that, each time its pulse interval has passed, runs the global
 * "V8-Update-Config:G" request through V8ServiceRequestHandler.start and then commits. It wakes
 * after every idle period to check the clock, waits 10 seconds after an error, and stops looping
 * once interrupted, which v7stop does.
 */
package v8;

import mlib.MDate;
import mlib.MException;
import mlib.MO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Periodically runs a global configuration update (V8-Update-Config:G)
 */
public class V8ServiceVREX extends Thread
{
  private static final Logger v8Logger = LogManager.getLogger(V8ServiceVREX.class);
  private MO iMO;
  private long iPulseStart = 0;
  private long iPulseMillisecs = 0;
  private long iIdleMillisecs;

  public V8ServiceVREX(MO mo) throws MException
  {
    iMO = mo;
    
    if (!iMO.hasDBConnection())
        throw new MException("[V8ServiceVREX] Exception: no database connection");
    // With the default 60 minutes the interval is 3,600,000 ms, and the first run comes one full
    // interval after construction, not at startup.
    long mins = Long.parseLong(mo.getArg("VREX-Pulse-Mins", "60"));
    if (v8Logger.isInfoEnabled())
        v8Logger.info("[V8ServiceVREX] Pulse frequency set to " + mins + " minute" + (mins == 1 ? "" : "s"));
    iPulseStart = System.currentTimeMillis();
    iPulseMillisecs = mins * 60000L;
    iIdleMillisecs = Long.parseLong(mo.getArg("VREX-Idle-Millisecs", "3000"));
  }

  @Override
  public void run()
  {
    long idleMillisecs = iIdleMillisecs;    
    while (!isInterrupted())
    {
      try
      {
        Thread.sleep(idleMillisecs);
        // The 10-second error delay applies only to the next sleep; after that the normal idle
        // period returns.
        idleMillisecs = iIdleMillisecs;
        
        // start VREX service if it's time to do so 
        long start = System.currentTimeMillis();
        if (start > iPulseStart + iPulseMillisecs)
        {
          vrex();
          // The pulse restarts after the run finishes, so intervals are measured from each run's
          // end; if vrex throws, iPulseStart stays unchanged and the run is retried after the
          // error delay.
          iPulseStart = System.currentTimeMillis();
        }
      } 
      catch (InterruptedException e)
      {
        interrupt(); // restore the flag so the loop ends
      }
      catch (Exception e)
      {
        v8Logger.error("Error during VREX, retry will occur in 10 seconds.", e);
        idleMillisecs = 10000; // wait a bit before retrying
      }
    }
  }

  public void v7pulse()
  {
  }

  public void v7stop()
  {
    interrupt();
  }

  private void vrex() throws MException
  {
    v8Logger.info("[V8ServiceVREX] Started at " + MDate.userDateTime(MDate.dateNow()));
    V8ServiceRequestHandler.start(iMO,"V8-Update-Config:G");
    iMO.commit();
  }
}
