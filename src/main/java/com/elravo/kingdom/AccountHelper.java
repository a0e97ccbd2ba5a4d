/*
 * Builds one string from the device's Google account names plus a stored Facebook email, and
 * listens for Facebook request results so it can save the email and id they return. SetFBEmail
 * keeps the static field and the "fb_email" setting in step, and GetEmails reloads the field from
 * that setting on each call.
 */
package com.elravo.kingdom;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class AccountHelper implements AsyncFacebookRunner.RequestListener
{

	/**
	 * Shared static state, overwritten by both GetEmails and SetFBEmail.
	 */
	protected static String mFacebookEmail = "";

	/**
	 * Each account name is prefixed with "~~~", then "~~~~" and the Facebook email follow;
	 * accounts a and b with email f give "~~~a~~~b~~~~f", and no accounts with no email give
	 * "~~~~".
	 */
	static public String GetEmails()		
	{
		String AccountString = "";
		String joinedEmails = "";
		
		try
		{
			mFacebookEmail = LocalSettings.GetSetting("fb_email","");
			
			AccountManager accountManager = AccountManager.get(SDLActivity.mSingleton);
			
			Account[] accountArray = accountManager.getAccountsByType("com.google");
			
			for (int i = 0; i < accountArray.length; i++)
			{
				joinedEmails = joinedEmails + "~~~" + accountArray[i].name;
			}
			
			joinedEmails = joinedEmails + "~~~~" + mFacebookEmail;
			
			AccountString = joinedEmails;
			
			IntLog.d("EM", "Got following emails and sending to server: " + AccountString);
			
		}
		catch (Exception ex)
		{
			IntLog.d("EM", "Can't get emails, reason: "+ex.toString());
		}
		// Returns "" after any exception, because AccountString is assigned only once the string
		// is complete.
		return AccountString;
	}

	public static void SetFBEmail(final String email)
	{
		mFacebookEmail = email;
		LocalSettings.SetSetting("fb_email", mFacebookEmail);
	}
	

	/**
	 * getString throws on a missing key and the email is read first, so a missing email stores
	 * nothing, while a missing id leaves the email already saved; every exception is ignored.
	 */
	@Override
	public void onComplete(final String response, final Object state)
	{
		IntLog.d("EM","onComplete");

		JSONObject jsonResponse;
        try 
        {
            jsonResponse = Util.parseJson(response);

            SetFBEmail(jsonResponse.getString("email"));
            LocalSettings.SetSetting("fbid", jsonResponse.getString("id"));

        }
        catch (Exception e)
        {}
	}

	/**
	 * The error callbacks only log and leave the stored values unchanged.
	 */
	@Override
	public void onFacebookError(final FacebookError e, final Object state) {
		IntLog.d("EM","onFacebookError");
	}

	@Override
	public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
		IntLog.d("EM","onFileNotFoundException");
	}

	@Override
	public void onIOException(final IOException e, final Object state) {
		IntLog.d("EM","onIOException");
	}

	@Override
	public void onMalformedURLException(final MalformedURLException e, final Object state) {
		IntLog.d("EM","onMalformedURLException");
	}
}
