/*
 * Holds Funzay's small persistent state. String properties live in the "funzay_properties"
 * preferences, which FzView and FzViewController use for counts, payments and player values.
 * Serializable objects are written by name to private app files; FzViewController reads the
 * service settings back this way.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Funzay's small stores: text properties in the app's preferences, objects in the app's files.
 */
public final class IoHelper {
	private static final String PREFS_NAME = "funzay_properties";

	private IoHelper() {
	}

	public static String getProperty(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setProperty(Context context, String key, String value) {
		// commit writes synchronously, so a read straight after sees the new value.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void saveObject(Context context, String name, Serializable object) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (IOException e) {
			// A failed save is only logged; the caller is not told.
			Logger.getLogger("IoHelper").log(Level.SEVERE, "Could not save " + name, e);
		}
	}

	/**
	 * Throws FileNotFoundException when nothing was saved under the name.
	 */
	public static Object loadObject(Context context, String name) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
			return in.readObject();
		}
	}
}
