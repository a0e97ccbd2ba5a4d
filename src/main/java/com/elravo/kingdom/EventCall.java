package com.elravo.kingdom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The install referral: the store's INSTALL_REFERRER broadcast brings it once, it is kept in the
 * "MyCountry_ref" settings, and the game reads it (jni_getReferral, jni_getDeviceRegInfo).
 */
public class EventCall extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String ref = intent.getStringExtra("referrer");
		IntLog.d("REF", "Install referral: " + ref);
		if (ref != null)
			context.getSharedPreferences("MyCountry_ref", Context.MODE_PRIVATE).edit().putString("referrer", ref).commit();
	}

	public static String GetRef()
	{
		return SDLActivity.mSingleton.getSharedPreferences("MyCountry_ref", Context.MODE_PRIVATE).getString("referrer", "");
	}
}
