/*
 * Reads or writes a whole file as UTF-8 text in one call, wrapping any IOException in an
 * MException as its cause.
 */
package mlib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Whole-file text read and write (UTF-8).
 */
public class MFile {

	public static String read(File f) throws MException {
		try {
			return Files.readString(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MException(e);
		}
	}

	public static void write(String fileName, String content) throws MException {
		try {
			// Creates the file, or replaces its existing content entirely.
			Files.writeString(Paths.get(fileName), content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MException(e);
		}
	}
}
