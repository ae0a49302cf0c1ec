package jalsanor.hamastars.ebook;

import java.io.File;
import java.io.IOException;

import jalsanor.hamastars.ebook.utility.FileOperation;

public class Utility {

	/** The bytes of the file, or null when it can't be read. */
	public byte[] getBytesFromFile(File file) {
		// A read failure becomes null, so callers have to check for null.
		try {
			return FileOperation.getBytesFromFile(file);
		} catch (IOException e) {
			return null;
		}
	}
}
