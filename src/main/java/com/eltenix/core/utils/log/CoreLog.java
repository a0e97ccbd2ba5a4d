/*
 * Forwards tags, messages and throwables unchanged to Android's Log at info or error level.
 */
package com.eltenix.core.utils.log;

import android.util.Log;

public class CoreLog {
	
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
