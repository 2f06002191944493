/*
 * Runs an interactive console that drives a V8 service over one TCP connection, reading commands
 * from the Vex console and printing coloured replies. The loop in main checks the fixed menu
 * numbers first. It then checks the menu, exit, colour test and .ini encryption keywords, and
 * hands everything else to send, which expands short codes into protocol messages. Every exchange
 * shares the one socket, reader and writer that connect opens and disconnect closes, and each
 * request waits for one reply line. A tenant id set with MT is appended to each later message sent
 * through sendMsg.
 */
package v8;

import cmd.Vex;
import cmd.VexMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import mlib.MException;
import mlib.MFile;
import mlib.MIniFile;
import mlib.MLong;

public class Main implements VexMenu {

	private Vex        iVex;
	/**
	 * -1 means no tenant is set; sendMsg appends the tenant suffix only for other values.
	 */
	private long       iTenantId;
	// Connection
	private Socket       iSocket;
	private BufferedReader iIn;
	private PrintWriter    iOut;

	@Override
	public void main(Vex vex) {
		iVex      = vex;
		iTenantId = -1;

		menu();
		while (true) {
			String s = iVex.cmd().trim();
			// Numbers must match exactly while the word commands ignore case; the encrypt prefix
			// is tested before falling through to send, so any input starting with "encrypt" is
			// never sent to the service.
			if      (s.equals("1")) connect();
			else if (s.equals("2")) ping();
			else if (s.equals("3")) ANTranCount();
			else if (s.equals("4")) disconnect();
			else if (s.equals("4")) sendMsg("V8-Set-VEX-Reponse-Mode");
			else if (s.equalsIgnoreCase("M")
				  || s.equalsIgnoreCase("Menu")) menu();
			else if (s.equalsIgnoreCase("X")
				  || s.equalsIgnoreCase("Exit")) break;
			else if (s.equalsIgnoreCase("ColorTest")) iVex.colorTest();
			else if (isEncryptIniFile(s))   encryptIniFile(s);
			else send(s);
		}
	}

	private void menu() {
		iVex.h1("V8 Main Menu");
		iVex.opt("1","Connect to V8",true);
		iVex.opt("2","Send Message"," - [Cyan]V8-Test-Ping[Off]",true);
		iVex.opt("3","Send Message"," - [Cyan]V8-ANTran-Count[Off]",true);
		iVex.opt("4","Disconnect",true);
		iVex.opt("VR","V8-Set-VEX-Response-Mode",true);
		iVex.opt("VC","V8-Validate-Current-Config:[Cyan]ei-asset-id[Off]",true);
		iVex.opt("VL","V8-Validate-Config:[Cyan]ei-asset-id;config-list;revision-number[Off]",true);
		iVex.opt("VS","V8-Validate-System:[Cyan]ei-asset-id;sys-config-id;revision-number[Off]",true);
		iVex.opt("VU","V8-Update-Config:[Cyan]ei-asset-id;config-list;revision-number[Off]",true);
		iVex.opt("VG","V8-Update-Config:G",true);
		iVex.opt("PC","V8-Run-Path-Compiler",true);
		iVex.opt("MT","Set TenantId"," - [Cyan]e.g. MT:2[Off]",true);
		iVex.opt("x","Exit",true);
		iVex.println();
	}

	private void send(String s) {
		// Codes are matched as case-insensitive prefixes in this order, so "vc:12" becomes
		// "V8-Validate-Current-Config:12"; input matching no code is sent unchanged.
		if      (cmd(s,"IC")) s = "V8-Initialize-Cache";
		else if (cmd(s,"VR")) s = "V8-Set-VEX-Response-Mode";
		else if (cmd(s,"SM")) s = "V8-Sync-Model:" + arg(s);
		else if (cmd(s,"SA")) s = "V8-Sync-Asset:" + arg(s);
		else if (cmd(s,"VC")) s = "V8-Validate-Current-Config:" + arg(s);
		else if (cmd(s,"VL")) s = "V8-Validate-Config:" + arg(s);
		else if (cmd(s,"VS")) s = "V8-Validate-System:" + arg(s);
		else if (cmd(s,"VU")) s = "V8-Update-Config:" + arg(s);
		else if (cmd(s,"VG")) s = "V8-Update-Config:G";
		else if (cmd(s,"PC")) s = "V8-Run-Path-Compiler";
		else if (cmd(s,"MT")) {setTenantId(s);return;}
		else if (cmd(s,"?"))  s = "V8-Version";
      // Send
		sendMsg(s);
	}

	private boolean cmd(String s,String prefix) {
		return s.toUpperCase().startsWith(prefix);
	}

	private String arg(String s) {
		// Takes the text after the first colon, or drops the two-letter code when there is none:
		// "MT:2" gives "2" and "SM42" gives "42".
		return s.substring(s.indexOf(":") != -1 ? s.indexOf(":") + 1 : 2);
	}

	private void setTenantId(String s) {
		iTenantId = MLong.value(arg(s));
		iVex.println("[VEX] Setting Tenant to: [Bold]"+iTenantId+"[Off]");
		iVex.println();
	}

	private void connect() {
		try {
			// The null check keeps a second connect from opening another socket while one is held.
			if (iSocket != null) {
				iVex.println("[VEX] [Yellow][Bold]Already Connected[Off]");
				iVex.println();
				return;
			}
			String addr = iVex.mo().getArg("Service-Address","localhost");
			int    port = Integer.parseInt(iVex.mo().getArg("Service-Listener-Port","1608"));
			iVex.print("[VEX] Connecting to [Bold]"+addr+"[Off], port [Bold]"+port+"[Off]... ");
			iSocket = new Socket(addr,port);
			iVex.println("[nbsp]connected");
			iVex.println();
			iIn     = new BufferedReader(new InputStreamReader(iSocket.getInputStream()));
			// Auto-flush makes each println reach the service at once, which matters because every
			// request then blocks on readLine for its reply.
			iOut    = new PrintWriter(iSocket.getOutputStream(),true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isConnected() {
		// Prints the error as a side effect, so callers simply return when this is false.
		if (iSocket == null) {
			iVex.println("[VEX] Error: [Yellow][Bold]Not Connected[Off]");
			iVex.println();
		}
		return iSocket != null;
	}

	private void ping() {
		try {
			if (!isConnected()) return;

			String msg = "V8-Test-Ping";
			iVex.print("[VEX] <TX> [Bold]"+msg+"[Off] * ");
			String resp = null;
			// PrintWriter does not throw on write failures, so this catch is reached through
			// readLine failing.
			try {
				iOut.println(msg);
				resp = iIn.readLine();
				if (resp == null) resp = "[Yellow][Bold]Null[Off]";
				iVex.println("<RX> [Bold]"+resp+"[Off]");
				iVex.println();
			} catch (Exception e) {
				iVex.println("[Yellow][Bold]Connection Lost[Off]");
				iVex.println();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void ANTranCount() {
		try {
			if (!isConnected()) return;

			String msg = "V8-ANTran-Count";
			iVex.print("[VEX] Sending [Bold]"+msg+"[Off] *[nbsp]");
			iOut.println(msg);
			iVex.println("Response [Bold]"+iIn.readLine()+"[Off]");
			iVex.println();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void disconnect() {
		try {
			if (!isConnected()) return;

			iOut.println("V8-Disconnect");
			if (iSocket != null) iSocket.close();
			// Nulling the socket makes isConnected and connect treat the client as disconnected
			// afterwards.
			iSocket = null;
			if (iIn  != null) iIn.close();
			if (iOut != null) iOut.close();
			iVex.println("[VEX] Disconnected");
			iVex.println();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendMsg(String msg) {
		try {
			if (!isConnected()) return;
			// With tenant 2, "V8-Version" goes out as "V8-Version -tenant:2".
			if (iTenantId != -1) msg = msg + " -tenant:" + iTenantId;
      	iVex.println("[VEX] Sending Msg: [Cyan]"+msg+"[Off]");
			iOut.println(msg);
			String resp = iIn.readLine();
			// A missing or blank reply is replaced by an error text, so the check below always has
			// something to print.
			if      (resp == null)       resp = "[VEX] Error: [Yellow][Bold]Null Response[Off]";
			else if (resp.trim().equals("")) resp = "[VEX] Error: [Yellow][Bold]Empty Response[Off]";
			iVex.println();
			resp = resp.trim();
			if (!resp.equals("")) {
				iVex.println(resp);
				iVex.println();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isEncryptIniFile(String s) {
		return s.toLowerCase().startsWith("encrypt");
	}

	private void encryptIniFile(String fileName) {
		// Drops the seven characters of the "encrypt" keyword: "encrypt conf/v8.ini" leaves
		// "conf/v8.ini".
		fileName = fileName.substring(7).trim();
		File file = new File(fileName);
		// Existence is checked before the extension, which must be exactly ".ini" in lower case.
		if (!file.exists()) {
			iVex.println("[VEX] Error: File "+fileName+" not found");
			iVex.println();
		} else if (!file.getName().endsWith(".ini")) {
			iVex.println("[VEX] Error: VEX can only encrypt .ini files");
			iVex.println();
		} else {
			try {
				// Read File
				String content = MFile.read(file).trim();
				// Encrypt contents
				String encrypted = MIniFile.encrypt(content);
				// The encrypted text overwrites the original file under the same name.
				MFile.write(fileName,encrypted);
				iVex.println("[VEX] File [Bold][Cyan]"+fileName+"[Off] encrypted");
				iVex.println();
			} catch (MException e) {
				e.printStackTrace();
			}
		}
	}
}
