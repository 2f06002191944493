package mlib;

import java.io.File;

/**
 * Reads a configuration file as text. No directives are applied: the content comes back as it is
 * in the file (UTF-8), less a leading byte order mark.
 */
public class MFileDirectives {

	/**
	 * The content of fileSpec. A missing file is an MException when mustExist is set (all callers
	 * set it), and gives "" otherwise.
	 */
	public static String contents(MO mo, String fileSpec, boolean mustExist) throws MException {
		File f = fileSpec == null ? null : new File(fileSpec);
		// isFile is false for a directory, so a directory counts as missing.
		if (f == null || !f.isFile()) {
			if (!mustExist) return "";
			throw new MException("[MFileDirectives][Contents] Error: file " + fileSpec + " not found");
		}
		String s = MFile.read(f);
		// Strips the byte order mark so the first setting name does not begin with U+FEFF.
		return s.startsWith("\uFEFF") ? s.substring(1) : s;
	}
}
