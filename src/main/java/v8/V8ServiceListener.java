/*
 * Runs a TCP server thread that accepts V8 clients on the configured port and gives each
 * connection its own numbered handler thread, kept in a map. Handlers read one request line at a
 * time and answer a few fixed commands themselves. They pass all other non-blank lines to
 * V8ServiceRequestHandler along with the connection's writer. The accept loop shares the map with
 * v7pulse and v7stop under the listener's lock. v7pulse drops finished handlers and times out idle
 * ones, and v7stop interrupts them all and closes the listening socket.
 */
package v8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mlib.MDate;
import mlib.MO;
import mlib.MString;
import mlib.XDBConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// V8 Service Listener
public class V8ServiceListener extends Thread {

   private static final Logger v8Logger = LogManager.getLogger(V8ServiceListener.class);

   private MO    iMO;
   /**
    * Guarded by this listener's monitor, since run adds entries while v7pulse and v7stop iterate
    * and remove.
    */
   private HashMap<Integer,V8ServiceListenerHandler> iMap;
   private ServerSocket iListener;

   public V8ServiceListener(MO mo) {
      iMO  = mo;
      iMap = new HashMap<Integer,V8ServiceListenerHandler>();
   }

   public void run() {
      try {
         int  port = Integer.parseInt(iMO.getArg("Service-Listener-Port","1608"));
         iListener = new ServerSocket(port);
         v8Logger.info("[V8ServiceListener] Listening on port "+port);
         int client = 0;
         try {
            while (true) {
               if (isInterrupted()) break;
               // Numbers run from 1 to 99999 and then wrap to 1; a reused number replaces the
               // earlier entry in the map.
               client = client == 99999 ? 1 : client + 1;
               // accept blocks until a client connects; closing iListener in v7stop makes it
               // throw, which ends the loop through the outer catch.
               V8ServiceListenerHandler handler = new V8ServiceListenerHandler(iMO,iListener.accept(),client);
               synchronized (this) {iMap.put(client,handler);}
               handler.start();
            }
         } finally {
            try {iListener.close();} catch(Exception ee) {}
         }

      } catch (Exception e) {
         v8Logger.error("Error", e);
      }
   }

   public synchronized void v7pulse() {
      // Remove dead Clients
      ArrayList<Integer> removeList = new ArrayList<Integer>();
      for (Map.Entry<Integer,V8ServiceListenerHandler> e : iMap.entrySet()) {
         // Dead keys are collected first because removing from a HashMap while iterating its entry
         // set would throw ConcurrentModificationException.
         if (e.getValue().isAlive()) e.getValue().checkTimeOut();
         else removeList.add(e.getKey());
      }
      // Remove
      for (int client : removeList) {
         iMap.remove(client);
      }
   }

   public synchronized void v7stop() {
      // Interrupt all Connections
      for (Map.Entry<Integer,V8ServiceListenerHandler> e : iMap.entrySet()) {
         if (e.getValue().isAlive()) e.getValue().interrupt();
      }
      try {iListener.close();} catch(Exception ee) {}
      interrupt();
   }


   // Handler
   private static class V8ServiceListenerHandler extends Thread {

      private MO     iMO;
      private Socket iSocket;
      private int    iClient;
      /**
       * Time in epoch milliseconds of the last request that reached the general branch of run;
       * checkTimeOut measures idleness from it.
       */
      private long   iLastActivity;
      /**
       * Set by the VEX response mode command and passed to every later request handler, staying on
       * for the rest of this connection.
       */
      private boolean   iVex;

      public V8ServiceListenerHandler(MO mo,Socket socket,int client) {
         iMO     = mo;
         iSocket = socket;
         iClient = client;
         resetTimeOut();
      }

      public void run() {
         try {
            BufferedReader in  = new BufferedReader(new InputStreamReader(iSocket.getInputStream()));
            PrintWriter    out = new PrintWriter(iSocket.getOutputStream(),true);

            log(iSocket,iClient,"-Connected");

            // Process input from client
            while (true) {
               // If interrupted just bail out of thread
               if (isInterrupted()) {
                  log(iSocket,iClient,"-Interrupted");
                  break;
               }
               // Read request; null means the client closed the stream
               String req = in.readLine();
               if (req == null) break;
               req = req.trim();
               // The fixed commands are matched without case and do not refresh iLastActivity, so
               // a client sending only these is timed out after the configured seconds.
               if (req.equalsIgnoreCase("V8-Disconnect")) {
                  break;
               }
               else if (req.equalsIgnoreCase("V8-Test-Ping")) {
                  out.println(MDate.userDateTime(MDate.dateNow(null)));
               }
               else if (req.equalsIgnoreCase("V8-ANTran-Count")) {
                  // Test DB Connection
                  if (!iMO.hasDBConnection()) XDBConnection.dbConn(iMO);
                  out.println(iMO.queryInt("select count(*) from plusaantran"));
               }
               else if (req.toUpperCase().startsWith("V8-SET-VEX-RESPONSE-MODE")) {
                  // Only the prefix is compared, so any text after the command name is ignored.
                  iVex = true;
                  out.println("[V8ServiceListener] [Cyan]VEX-Response-Mode is \"on\"[Off]");
               }
               else {
                  // Reset timeOut
                  resetTimeOut();
                  // If no request just pulse
                  if (req.equals("")) {
                     // A blank line still gets a blank reply so a client blocked on readLine is
                     // released; Main reports it as an empty response.
                     out.println("");
                     continue;
                  }
                  // Request handler
                  log(iSocket,iClient,"-Request "+req);
                  // Make sure DB Connection is ok
                  if (!iMO.hasDBConnection()) XDBConnection.dbConn(iMO);
                  // Process request
                  V8ServiceRequestHandler requestHandler = new V8ServiceRequestHandler(iMO,iVex,out);
                  // A new request handler is built for each request, carrying this connection's
                  // VEX mode and writer.
                  requestHandler.handleRequest_catchException(req);
               }
            }

         } catch (Exception e) {
            v8Logger.error("Error", e);
         } finally {
         	// Closing here covers every way out of the loop: the disconnect command, end of
         	// stream, an interrupt or an exception.
         	try {iSocket.close();} catch(Exception e) {}
            log(iSocket,iClient,"-Disconnected");
         }
      }

      @Override
      public void interrupt() {
         // A handler waits in readLine, which an interrupt alone does not end: closing the socket does.
         super.interrupt();
         try {iSocket.close();} catch(Exception e) {}
      }

      private void resetTimeOut() {
         iLastActivity = System.currentTimeMillis();
      }

      public void checkTimeOut() {
         // The timeout is reread from configuration on every check, defaulting to 180 seconds:
         // with activity at time t the handler is interrupted once the clock passes t + 180000 ms.
         long secs = Long.parseLong(iMO.getArg("Socket-TimeOut-Secs","180"));
         long now = System.currentTimeMillis();
         long ms = secs * 1000;
         if (now > iLastActivity + ms) {
            // Interrupting closes the socket, so the blocked readLine in run fails and its finally
            // block logs the disconnect.
            interrupt();
            log(iSocket,iClient,"-Timed-Out");
         }
      }

   }

   /**
    * Writes the message at info level prefixed with the client number, then the remote address,
    * port and host at debug level.
    */
   public static void log(Socket socket, int client,String msg) {
      v8Logger.info("  " + MString.lZeroPad(client,5) + msg);
      InetSocketAddress socketAddress = (InetSocketAddress)socket.getRemoteSocketAddress();
      v8Logger.debug("  " + MString.lZeroPad(client,5) + "-Remote IP=" + socketAddress.getAddress());
      v8Logger.debug("  " + MString.lZeroPad(client,5) + "-Remote Port=" + socketAddress.getPort());
      v8Logger.debug("  " + MString.lZeroPad(client,5) + "-Remote Host=" + socketAddress.getHostString());
   }

}
