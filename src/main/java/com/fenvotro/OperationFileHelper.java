package com.fenvotro;

import java.io.File;

public class OperationFileHelper {

	/**
	 * Deletes a file, or a folder with everything in it; a missing path is left alone.
	 */
	public static void RecursionDeleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				RecursionDeleteFile(child);
			}
		}
		file.delete();
	}
}
