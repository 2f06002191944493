/*
 * Connects to the V8 service listener once and sends a configured test message every three
 * seconds, V8-Test-Ping by default, logging the single reply line. It runs until the service
 * closes the connection or a send fails; the constructor keeps nothing from its configuration
 * argument.
 */
package v8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import mlib.MO;
import mlib.MStart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class V8ServiceClient {

   private static final Logger v8Logger = LogManager.getLogger(V8ServiceClient.class);

   public static void main(String[] args) {
      try {
         MO mo = new MStart(new String[] {"ini=v8.ini"}).iMO;
         new V8ServiceClient(mo).test(mo);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public V8ServiceClient(MO mo) {
   }

   private void test(MO mo) throws Exception {
      String addr = mo.getArg("Service-Address","localhost");
      int    port = Integer.parseInt(mo.getArg("Service-Listener-Port","1608"));
      v8Logger.info("[V8ServiceClient] Connecting to "+addr+", port "+port+"... ");
      Socket socket = new Socket(addr,port);
      v8Logger.info("OK");
      BufferedReader in     = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter    out    = new PrintWriter(socket.getOutputStream(),true);
      String         msg    = mo.getArg("VEX-Test-Message","V8-Test-Ping");
      // loop
      while (true) {
         // The pause comes before each send, so the first request goes out three seconds after
         // connecting.
         Thread.sleep(3000);
         v8Logger.info("  <TX> "+msg+" * ");
         out.println(msg);
         String rx = in.readLine();
         // null: the service closed the connection; checkError: the request could not be sent
         if (rx == null || out.checkError()) break;
         v8Logger.info("<RX> "+rx);
      }
   }
}
