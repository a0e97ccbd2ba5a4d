package com.elravo.kingdom;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.net.URLEncoder;

public class DailyHelper
{
	public static void ValidateBonus()
	{
		String finalURL = "";
		String sess_android_id = ""; 
		try
		{
			sess_android_id = Settings.Secure.getString( SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
		}

		String guid = ""; 
		try
		{
			SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			guid = prefs.getString("MC_guid", null);
		}
		catch(Exception ex)
		{
			IntLog.d("Daily", "Can't get user GUID");
		}		 
		
		finalURL += "guid=" + guid + "&sid=" + sess_android_id; 
		finalURL += "&sanity=1";

	    byte result[] = SDLMain.encrypt(finalURL, "ENCRYPTION_KEY_PLACEHOLDER");
		finalURL = "a=" + URLEncoder.encode(SDLMain.encode64(result));
		
		IntLog.d("Daily", "Started validating bonus: http://bonus.example//dailybonus.php?" + finalURL);
		new FileDownloader("http://bonus.example//dailybonus.php?" + finalURL, "output_buffer", "daily_check");
	}
	
	public static void DailyFiled()
	{
		IntLog.d("Daily", "daily failed");
		SDLMain.mcSetFlags(502, 0);
	}
	
	public static void ByteArrayLoaded( byte[] dataLoaded, Object tag)
	{
		String res = new String(dataLoaded);
		IntLog.d("Daily", "Got result: " + res);
		
		if (res.contains("1"))
		{
			IntLog.d("Daily", "Ok, got 1");
			SDLMain.mcSetFlags(502, 1);
		}
		else
		{
			IntLog.d("Daily", "No, can't = 0");
			SDLMain.mcSetFlags(502, 2);
		}
	}		
}
