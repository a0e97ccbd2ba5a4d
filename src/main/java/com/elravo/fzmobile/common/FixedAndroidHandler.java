/*
 * Bridges java.util.logging to Android's log. publish maps a record's level to a Log priority,
 * tags it with the logger name and formats the message, adding any stack trace. A handler built
 * with false drops every record. Nothing is buffered, so flush and close have nothing to do.
 */
package com.elravo.fzmobile.common;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Sends java.util.logging records to android.util.Log when enabled.
 */
public class FixedAndroidHandler extends Handler {
	private final boolean enabled;

	public FixedAndroidHandler(Boolean enabled) {
		this.enabled = enabled;
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (!enabled || !isLoggable(record)) {
			return;
		}
		int level = record.getLevel().intValue();
		// Thresholds are checked from the highest down: WARNING (900) gives WARN, CONFIG (700)
		// passes FINE's 500 and gives DEBUG, and FINER (400) gives VERBOSE.
		int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
				: level >= Level.WARNING.intValue() ? Log.WARN
				: level >= Level.INFO.intValue() ? Log.INFO
				: level >= Level.FINE.intValue() ? Log.DEBUG : Log.VERBOSE;
		String tag = record.getLoggerName() == null ? "FzMobile" : record.getLoggerName();
		String message = getFormatter().formatMessage(record);
		if (record.getThrown() != null) {
			message += "\n" + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority, tag, message);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	/** FzService keeps only the handler named "JSLOGGER" when it installs this one. */
	@Override
	public String toString() {
		return "FixedAndroidHandler";
	}
}
