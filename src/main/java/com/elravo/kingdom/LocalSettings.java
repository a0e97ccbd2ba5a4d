/*
 * Stores and reads string and integer values in the activity's private MCSettings preference file.
 * Each call fetches the preferences anew and catches any exception, logging it. After an error,
 * getters return the supplied default and setters drop the write.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings {
	public static void SetSetting(String key, String value){
		try{
			SharedPreferences mPreferences = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putString(key, value);
			// commit writes synchronously, so the value is stored before the method returns.
			ed.commit();
		}
		catch(Exception e){
			IntLog.d("MC", "Save param failed: "+e.toString());
		}
	}
	public static void SetSetting(String key, int value){
		try{
			SharedPreferences mPreferences = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mPreferences.edit();
			ed.putInt(key, value);
			ed.commit();
		}
		catch(Exception e){
			IntLog.d("MC", "Save param failed: "+e.toString());
		}
	}
	public static String GetSetting(String key, String dflt){
		String ret = dflt;
		try{
			SharedPreferences mPreferences = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			// If the key holds a non-string value, getString throws ClassCastException; it is
			// caught here, and dflt is returned.
			ret = mPreferences.getString(key, dflt);
		}
		catch(Exception e){
			IntLog.d("MC", "Save param failed: "+e.toString());
		}
		return ret;
	}
	public static int GetSetting(String key, int dflt){
		int ret = dflt;
		try{
			SharedPreferences mPreferences = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			// The same type rule applies: a key saved as a string makes getInt throw, and dflt is
			// returned.
			ret = mPreferences.getInt(key, dflt);
		}
		catch(Exception e){
			IntLog.d("MC", "Save param failed: "+e.toString());
		}
		return ret;
	}
}
