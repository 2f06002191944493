/*
 * Runs a background loop that, every configured number of minutes, asks the session's VMStatusPool
 * to resync using a configured age, logging failures and stopping once interrupted.
 */
package v8;

import mlib.MException;
import mlib.MO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import vrex.VMStatusPool;

public class V8StatusPoolMonitor extends Thread {

  private static final Logger v8Logger = LogManager.getLogger(V8StatusPoolMonitor.class);

  private MO iMO;

  public V8StatusPoolMonitor(MO mo) throws MException {
    iMO = mo;
  }

  public void run() {
    // Both settings are minutes turned into milliseconds: the defaults 10 and 15 give 600000 and
    // 900000.
    long sleepMilliseconds = Long.parseLong(iMO.getArg("statuspool-monitor-frequency", "10")) * 60L * 1000L;   // Configured in minutes
    long syncAgeMilliseconds = Long.parseLong(iMO.getArg("statuspool-monitor-resyncage", "15")) * 60L * 1000L;

    while (!isInterrupted()) {
      try {
        Thread.sleep(sleepMilliseconds);

        VMStatusPool vmsp = (VMStatusPool) iMO.getSessionObject("VMStatusPool");
        vmsp.sync(syncAgeMilliseconds);

        
      } catch (InterruptedException e) {
        interrupt(); // restore the flag so the loop ends
      } catch (Exception e) {
        v8Logger.error("Error during V8StatusPoolMonitor",e);
      }
    }
  }

  public void v7pulse() {
  }

  /**
   * Interrupting also wakes a sleep in progress, whose handler restores the flag so the loop
   * exits.
   */
  public void v7stop() {
    interrupt();
  }
}
