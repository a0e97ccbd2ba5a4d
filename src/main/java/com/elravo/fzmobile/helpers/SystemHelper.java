/*
 * Static helpers that report device and locale details, fetch the advertising id and the FzUDID,
 * and sleep the current thread. The two id lookups return null instead of throwing when the value
 * cannot be obtained.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SystemHelper {
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * Joins brand and model with a single space, e.g. brand "acme" and model "X1" give "acme X1".
	 */
	public static String getDeviceModel() {
		return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getMobileOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}
	
	/**
	 * Any failure is logged and gives null, including the exception the advertising id client
	 * throws when called on the main thread.
	 */
	public static String getAdvertisingId(Context context) {
        Logger logger = Logger.getLogger("AdvertisingClient");

        String result = null;
		try {
			result = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) { logger.log(Level.SEVERE, "Can't get advertising info", e); }

		return result;
	}
	
	/**
	 * An interruption ends the sleep early without an exception reaching the caller.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			// interruption is ignored
		}
	}
	
	/**
	 * Blocks in waitForData first; if the id is still not ready afterwards, null is returned.
	 */
	public static String getFzUDID() {
		FzUDID_manager.waitForData();
		
		try {
			return FzUDID_manager.getFzUDID();
		} catch (FzNotReadyException e) {
		}
		
		return null;
	}
}
