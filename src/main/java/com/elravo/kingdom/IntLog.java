/*
 * Filters Android logging by level through a static table of five flags. All flags are false when
 * the class loads, so nothing is logged until SetLogLevel enables levels. Each wrapper passes its
 * level index to logTyped, which drops the message when that flag is off and otherwise calls the
 * matching Log method.
 */
package com.elravo.kingdom;

import android.util.Log;

public class IntLog{
	/**
	 * These constants double as indexes into logEnabled, so they must stay within 0..4.
	 */
	public static final int LOG_D = 0;
	public static final int LOG_V = 1;
	public static final int LOG_I = 2;
	public static final int LOG_W = 3;
	public static final int LOG_E = 4;
	public static boolean[] logEnabled = new boolean[5];

	/**
	 * Parses dash-separated letters, so "d-w-e" enables debug, warning and error. Unknown tokens
	 * are ignored, and flags are only ever set, never cleared, so repeated calls accumulate.
	 */
	public static void SetLogLevel(String str){
		String[] logLevels = str.split("-");
		for (int i=0; i<logLevels.length; i++){
			if (logLevels[i].equals("d")) logEnabled[IntLog.LOG_D] = true;
			if (logLevels[i].equals("v")) logEnabled[IntLog.LOG_V] = true;
			if (logLevels[i].equals("i")) logEnabled[IntLog.LOG_I] = true;
			if (logLevels[i].equals("w")) logEnabled[IntLog.LOG_W] = true;
			if (logLevels[i].equals("e")) logEnabled[IntLog.LOG_E] = true;
		}
	}
	
	public static void d(String tag, String str) {
		logTyped(LOG_D, tag, str, null);
	}
	
	public static void v(String tag, String str) {
		logTyped(LOG_V, tag, str, null);
	}
	
	public static void i(String tag, String str) {
		logTyped(LOG_I, tag, str, null);
	}

	public static void w(String tag, String str) {
		logTyped(LOG_W, tag, str, null);
	}

	public static void e(String tag, String str) {
		logTyped(LOG_E, tag, str, null);
	}

	public static void e(String tag, String str, Throwable t) {
		logTyped(LOG_E, tag, str, t);
	}
	public static void logTyped(int type, String tag, String str, Throwable t){
		// type must be one of the LOG_ constants, because the array lookup happens before the
		// switch.
		if (!logEnabled[type]) return;
		switch(type){
		case LOG_D: Log.d(tag, str); break;
		case LOG_V: Log.v(tag, str); break;
		case LOG_I: Log.i(tag, str); break;
		case LOG_W: Log.w(tag, str); break;
		// Only the error level forwards a Throwable.
		case LOG_E: if (t!=null) Log.e(tag, str,t); else Log.e(tag, str); break;
		}
	}
}
