/*
 * Static pass-throughs to android.util.Log at error, debug, verbose and info level, with several
 * interchangeable names for each level. Each method turns the message into text first, and only
 * logException also hands a Throwable to Log for its stack trace.
 */
package net.nornevo.reader.utils;

import android.util.Log;

/**
 * Static logger over android.util.Log, used by the whole app.
 */
public class Logger2 {

	public static void e(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logException(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logDebug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logDetail(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
