package mlib;

import java.io.File;

/**
 * Starts a session from command-line style arguments ("ini=&lt;file&gt;"): reads the ini file,
 * plain or encrypted, into a new MO and sets "Ini" to its path. It does not connect.
 */
public class MStart {

	public MO iMO;

	public MStart(String[] args) throws MException {
		iMO = new MO();
		for (String a : args) {
			// The "ini=" prefix ignores case. Every such argument is read in turn, so "Ini" ends
			// up as the last file's path.
			if (a != null && a.toLowerCase().startsWith("ini=")) {
				String ini = a.substring(4).trim();
				File f = new File(ini);
				if (!f.exists()) throw new MException("[MStart][Ini] Error: file " + ini + " not found");
				for (String line : MIniFile.plain(MFile.read(f)).split("\\r?\\n")) {
					String l = line.trim();
					int eq = l.indexOf('=');
					// The condition eq < 1 skips lines without '=' and lines with an empty key.
					if (l.isEmpty() || l.startsWith("#") || l.startsWith(";") || l.startsWith("[") || eq < 1) continue;
					// The split is at the first '=', so a value may itself contain '='.
					iMO.setArg(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
				}
				iMO.setArg("Ini", f.getPath());
			}
		}
	}
}
