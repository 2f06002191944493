package cmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import mlib.MException;
import mlib.MO;
import mlib.MStart;

/**
 * The console host: reads typed lines, writes text whose markup tags ([Bold], [Cyan], [Off], ...)
 * become terminal colours, and runs a menu.
 * <p>
 * Start: {@code java cmd.Vex ini=<file.ini> [<menu class>]}; the menu class defaults to v8.Main.
 */
public class Vex {

	/**
	 * Tags are replaced literally and case-sensitively. No replacement contains a tag, so the
	 * order of the pairs does not change the result.
	 */
	private static final String[][] TAGS = {
		{"[Bold]", "\033[1m"}, {"[Cyan]", "\033[36m"}, {"[Yellow]", "\033[33m"}, {"[Red]", "\033[31m"},
		{"[Green]", "\033[32m"}, {"[Magenta]", "\033[35m"}, {"[Off]", "\033[0m"}, {"[nbsp]", " "},
		{"[newline]", System.lineSeparator()}};

	private final MO iMO;
	private final BufferedReader iIn;
	private final PrintStream iOut;

	public Vex(MO mo, InputStream in, PrintStream out) {
		iMO = mo;
		iIn = new BufferedReader(new InputStreamReader(in));
		iOut = out;
	}

	public static void main(String[] args) {
		try {
			String ini = args.length > 0 ? args[0] : "ini=v8.ini";
			String menu = args.length > 1 ? args[1] : "v8.Main";
			// The first argument gets an "ini=" prefix when it lacks one, so "v8.ini" and
			// "ini=v8.ini" start the same way.
			MO mo = new MStart(new String[] {ini.startsWith("ini=") ? ini : "ini=" + ini}).iMO;
			// The menu class needs a no-argument constructor and must implement VexMenu. Otherwise
			// the error is printed and main returns.
			VexMenu m = (VexMenu) Class.forName(menu).getDeclaredConstructor().newInstance();
			m.main(new Vex(mo, System.in, System.out));
		} catch (MException e) {
			System.err.println("[Vex] Error: " + e.getMessage());
		} catch (ReflectiveOperationException | ClassCastException e) {
			System.err.println("[Vex] Error: can't start the menu: " + e);
		}
	}

	/** The MO of the ini the console was started with. */
	public MO mo() {
		return iMO;
	}

	/** Reads the next typed line; the end of the input reads as "x". */
	public String cmd() {
		// Flushed because the prompt has no line end and could stay buffered while readLine
		// blocks.
		iOut.print(render("[Bold]>[Off] "));
		iOut.flush();
		try {
			String s = iIn.readLine();
			// End of input and read errors both read as "x", so a menu that quits on "x" ends
			// instead of looping on nothing.
			return s == null ? "x" : s;
		} catch (IOException e) {
			return "x";
		}
	}

	public void h1(String title) {
		iOut.println();
		iOut.println(render("[Bold]" + title + "[Off]"));
		// The underline counts every character of title, including any markup tags in it.
		iOut.println("-".repeat(title.length()));
	}

	public void opt(String key, String text, boolean flag) {
		opt(key, text, "", flag);
	}

	/** One menu line: the key, its text and a suffix; flag ends the line. */
	public void opt(String key, String text, String suffix, boolean flag) {
		// Pads keys to four columns, always with at least one blank: "a" becomes "a   ", and
		// "abcd" becomes "abcd ".
		String k = key + " ".repeat(Math.max(1, 4 - key.length()));
		iOut.print(render("  [Bold]" + k + "[Off]" + text + suffix));
		if (flag) iOut.println();
	}

	public void print(String s) {
		iOut.print(render(s));
		iOut.flush();
	}

	public void println() {
		iOut.println();
	}

	public void println(String s) {
		iOut.println(render(s));
	}

	/** Shows each colour and style tag in its own rendering. */
	public void colorTest() {
		for (String[] t : TAGS) {
			if (t[0].equals("[Off]") || t[0].equals("[nbsp]") || t[0].equals("[newline]")) continue;
			// Each tag is printed in its own style, followed by its name without brackets, e.g.
			// "[Cyan]Cyan[Off]".
			println("  " + t[0] + t[0].substring(1, t[0].length() - 1) + "[Off]");
		}
		println("  [Bold][Red]Bold Red[Off] [Bold][Green]Bold Green[Off] [Bold][Cyan]Bold Cyan[Off]");
	}

	static String render(String s) {
		if (s == null) return "null";
		for (String[] t : TAGS) s = s.replace(t[0], t[1]);
		return s;
	}
}
