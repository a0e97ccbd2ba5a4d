package com.elravo.kingdom;

import android.content.pm.PackageManager;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.net.URI;

import unnamed.ApiWrapper;

/**
 * Provides the game specific values to the Funzay service.
 */
public class FunValuesProvider implements GameValuesProvider {

	/**
	 * Written by FunHelper.SetLevel. It stays 0 until a level is set.
	 */
	public int mLevel = 0;

	/**
	 * Consumer key of the game.
	 */
	@Override
	public String getConsumerKey() {
		return ReferalIds.ID_FUNZAY_ID;
	}

	/**
	 * Consumer secret of the game.
	 */
	@Override
	public String getConsumerSecret() {
		return ReferalIds.ID_FUNZAY_SECRET;
	}

	/**
	 * No custom GCM sender id is used.
	 */
	@Override
	public String getCustomGcmSenderID() {
		return null;
	}

	/**
	 * Version name of the installed application package.
	 */
	@Override
	public String getGameVersion() {
		// Returned unchanged if the package lookup fails.
		String version = "unknown";
		try {
			version = ApiWrapper.getPackageInfo(
					SDLActivity.mSingleton.getApplicationContext().getPackageManager(),
					SDLActivity.mSingleton.getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// only the current application's package name is looked up
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Host for connecting
	 */
	@Override
	public URI getHost() {
    	return URI.create(ReferalIds.ID_FUNZAY_SERVER);
	}

	/**
	 * Current level of the player
	 */
	@Override
	public String getPlayerLevel() {
		// Reported as text, e.g. level 12 becomes "12".
		return "" + mLevel;
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	/**
	 * Flag for using SDK with GCM push notifications.
	 */
	@Override
	public boolean isGcmEnabled() {
		// Because this is true, FunHelper.startService always runs the GCM manifest check.
		return true;
	}
}
