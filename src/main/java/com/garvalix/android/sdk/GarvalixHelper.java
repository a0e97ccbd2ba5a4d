package com.garvalix.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * <p>SDK helper class.
 */
public class GarvalixHelper {

	/**
	 * Generates the hash to correctly attribute the action/download to a user.
	 *
	 * @param activity
	 * @return UUID (GUID) id like "550e8400-e29b-41d4-a716-446655440000"
	 */
	protected static String getUserHash(Activity activity) {
		// The activity's base context supplies the telephony service that gives the device ID and
		// SIM serial.
		TelephonyManager phoneMgr = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String userHash;
		
		if (is4plus()) {
			// Concatenating with "" turns a null result into the text "null", so hashCode never
			// meets null and the hash stays stable.
			String deviceId = ""+phoneMgr.getDeviceId();
			String simSerial = ""+phoneMgr.getSimSerialNumber();
			String androidId = ""+Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The most significant half comes from the ANDROID_ID hash. The least significant half
			// mixes the device ID and SIM serial hashes.
			userHash = new UUID(androidId.hashCode(), (long)deviceId.hashCode() << 32 | (simSerial.hashCode() & 0xFFFFFFFFL)).toString();
		} else {
			// only the android id is used here
			String androidId = ""+Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The low half is always 0 here, so the same ANDROID_ID gives the same id on every
			// call.
			userHash = new UUID(androidId.hashCode(), 0L).toString();
		}
		
		return userHash;
	}

	/**
	 * @return true unless the SDK level is 3
	 */
	protected static boolean is4plus() {
		// Build.VERSION.SDK is a string. Any value other than exactly "3" counts as 4+.
		if ("3".equals(Build.VERSION.SDK)) return false;
		return true;
	}
}
