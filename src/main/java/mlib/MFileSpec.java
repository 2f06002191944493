package mlib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Resolves a file name: "[timestamp]" becomes the current date and time, and a relative name is
 * taken from the folder of the session's ini file.
 */
public class MFileSpec {

	public static String spec(MO mo, String name) {
		// name must not be null.
		String s = name.replace("[timestamp]", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
		File f = new File(s);
		String ini = mo == null ? null : mo.getArg("Ini");
		// Without an Ini setting, a relative name stays relative to the working directory.
		if (!f.isAbsolute() && ini != null) {
			// getAbsoluteFile gives a bare "app.ini" a parent folder; otherwise getParentFile
			// would be null.
			File dir = new File(ini).getAbsoluteFile().getParentFile();
			if (dir != null) f = new File(dir, s);
		}
		return f.getPath();
	}
}
