/*
 * Each method passes tag and message unchanged to android.util.Log at the level of the same
 * letter.
 */
package com.dramerio.play.support;

import android.util.Log;

/**
 * The player's log, on logcat.
 */
public class L {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
