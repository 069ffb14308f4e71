package com.dramerio.play.support;

import java.io.File;

public class FUtils {
	/**
	 * Makes the folder and its parents; true when it exists afterwards.
	 */
	public static boolean createFloder(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
