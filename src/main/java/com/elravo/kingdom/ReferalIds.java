package com.elravo.kingdom;

import com.elravo.fzmobile.Constants;

/**
 * The ids of the referral trackers, and the game's keys for the Funzay service.
 */
public class ReferalIds
{
	public static final int ID_MOBAPPTRACK_TUT = 1;

	public static final String ID_FUNZAY_ID = "FUNZAY_CONSUMER_KEY_PLACEHOLDER";
	public static final String ID_FUNZAY_SECRET = "FUNZAY_CONSUMER_SECRET_PLACEHOLDER";
	public static final String ID_FUNZAY_SERVER = Constants.HOST_URI_PRODUCTION.toString();

	// No referral tracker ships in this build.
	public static boolean IsSupported(int id)
	{
		return false;
	}
}
