/*
 * Persists one timestamp, lastSaveTime, in the Neighbours_Save shared preferences. LoadSettings
 * reads it, defaulting to 0, and SaveSettings writes it back. Failures in either are only logged.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class Neighbours
{
	protected static long lastSaveTime = 0;

	protected static int blessNow = 0;
	protected static int[] blessX = new int[99];
	protected static int[] blessY = new int[99];
	protected static long[] blessGUID = new long[99];

	public static boolean ENABLED_ZIP = true;

	public static LinkedList<Long> mFullyBlessed = new LinkedList<Long>();

	protected static void LoadSettings()
	{
		try
		{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("Neighbours_Save", Context.MODE_PRIVATE);
			lastSaveTime = prefs.getLong("LastSaveTime", 0);
		}
		catch (Exception e)
		{
			IntLog.d("MCdev3", "Failed to load params: " + e.toString());
		}
	}

	protected static void SaveSettings()
	{
		try
		{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("Neighbours_Save", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("LastSaveTime", lastSaveTime);
			// commit writes synchronously, so the value is stored before SaveSettings returns.
			edit.commit();
		}
		catch (Exception e)
		{
			IntLog.d("MCdev3", "Save param failed: " + e.toString());
		}
	}
}
