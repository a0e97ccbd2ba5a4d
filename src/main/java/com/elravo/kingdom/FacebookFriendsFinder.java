/*
 * Fetches the friend list and posts scores through the Facebook SDK. The static mListener holds
 * one pending caller for all instances, so a second GetFriends replaces the first. On success the
 * listener is called only when an "fbid" setting exists; otherwise the raw response is saved under
 * "fb_friends" and the listener stays pending. Each error callback reports failure with an empty
 * result and clears the listener.
 */
package com.elravo.kingdom;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookFriendsFinder implements AsyncFacebookRunner.RequestListener
{

protected static FFFListener mListener = null;
	
	public static void SetFacebookScore(long score)
	{
		MakeScoreRequestNow(score);
	}
	
	public static void GetFriends(FFFListener listener)
	{
		mListener = listener;
		new AsyncFacebookRunner().request("me/friends", new FacebookFriendsFinder());
	}


	public static void MakeScoreRequestNow(long score)
	{
		Bundle params = new Bundle();
		params.putString("score", Long.toString(score));
		// No callback is given, so the outcome of the score post is never checked.
		Request.executeBatchAsync(new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.POST, null));
	}
	
	@Override
	public void onComplete(String response, Object state) 
	{
		if(mListener != null)
		{
			String fbid = LocalSettings.GetSetting("fbid", null);
			if(fbid != null)
			{
				mListener.FriendsLoaded(response, true, fbid);
				// Cleared after the call, so each GetFriends gets at most one success report.
				mListener = null;
			}
			else
			{
				LocalSettings.SetSetting("fb_friends", response);
			}
		}
	}

	@Override
	public void onFacebookError(FacebookError e, Object state)
	{
		if(mListener != null) mListener.FriendsLoaded("", false, null);
		mListener = null;

	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) 
	{
		if(mListener != null) mListener.FriendsLoaded("", false, null);
		mListener = null;
	}

	@Override
	public void onIOException(IOException e, Object state)
	{
		if(mListener != null) mListener.FriendsLoaded("", false, null);
		mListener = null;
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state)
	{
		if(mListener != null) mListener.FriendsLoaded("", false, null);
		mListener = null;
	}

}
