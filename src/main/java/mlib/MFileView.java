package mlib;

import java.io.File;
import java.util.Arrays;

/**
 * Directory listing.
 */
public class MFileView {

	/** The files (not subdirectories) in directory path, by name; empty, never null, when there is none. */
	public static File[] view(String path) {
		if (path == null) return new File[0];
		File[] files = new File(path).listFiles(File::isFile);
		// listFiles gives null when path is not a readable directory.
		if (files == null) return new File[0];
		// Files sort by path name, following the platform's case rules.
		Arrays.sort(files);
		return files;
	}
}
