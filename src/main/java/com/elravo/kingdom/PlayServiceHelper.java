/*
 * Wraps a GameHelper for Google Play Games sign-in, achievements and leaderboards behind static
 * methods that the rest of the app calls. Init must run first: it stores the activity and creates
 * the helper, and every other method does nothing while mHelper is null. The lifecycle calls
 * OnStart, OnStop and OnActivityResult pass straight through to the helper. The sign-in outcome
 * comes back through the two listener callbacks. These write the account settings through SDLMain
 * and set flag 1074 to 2 on success, or to 1 on failure or sign-out.
 */
package com.elravo.kingdom;

import android.content.Intent;

import com.google.android.gms.games.Games;

public class PlayServiceHelper implements GameHelper.GameHelperListener
{
	static public boolean mFirstStart = true;
	public final static int CLIENT_GAMES = 1;
    public final static int CLIENT_PLUS = 2;
    public final static int CLIENT_APPSTATE = 4;
    /**
     * Bit masks that can be OR-ed together; CLIENT_ALL is 1|2|4 = 7. Only mRequestedClients (games
     * alone) is passed to the helper.
     */
    public final static int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;
	
	private static GameHelper mHelper;
	protected static int mRequestedClients = CLIENT_GAMES;
	private static SDLActivity mActivity;
	
	public static void Init(SDLActivity activity)
	{    	
		IntLog.d("GPS", "Starting google play services");
		mActivity = activity;
		
		mFirstStart = true;
		
		mHelper = new GameHelper(mActivity, mRequestedClients);
		mHelper.enableDebugLog(true);
		// The listener instance holds no state of its own, and its callbacks work only through the
		// static fields set above.
		mHelper.setup(new PlayServiceHelper());
		
		IntLog.d("GPS", "Started");
	}
	
    public static void OnStart()
    {
    	if (mHelper != null) 
    	{
    			// Before each start, the helper is told to make no automatic sign-in attempts and
    			// to connect on start. Then mFirstStart is cleared.
    			mHelper.setMaxAutoSignInAttempts(0);
    			mHelper.mConnectOnStart = true;
    			mHelper.onStart(mActivity);
    			
    			mFirstStart = false;
    	}
    }

    public static void OnActivityResult(int request, int response, Intent data)
    {
    	// Results of the achievements (10901) and leaderboards (10900) screens also pass through
    	// here unchanged.
    	if (mHelper != null)
    		mHelper.onActivityResult(request, response, data);
    }

    public static void OnStop()
    {
    	if (mHelper != null) 
    		mHelper.onStop();
    }

    /**
     * Toggles the current state: a signed-in user is signed out, and anyone else starts the
     * interactive sign-in flow.
     */
    public static void SignInOut()
    {
    	if (mHelper != null)
    	{
	    	if (mHelper.isSignedIn())
	    	{
	    		mHelper.signOut();
	    		// Sign-out reports the same flag value as a failed sign-in, so the native side
	    		// sees both cases alike.
	    		SDLMain.mcSetFlags(1074, 1);
	    	}
	    	else
	    		mHelper.beginUserInitiatedSignIn();
    	}
    }
    
    public static void SignIn()
    {
    	if (mHelper != null && !mHelper.isSignedIn())
    		mHelper.beginUserInitiatedSignIn();
    }

    public static void SignOut()
    {
    	if (mHelper != null && mHelper.isSignedIn())
    	{
    		mHelper.signOut();
    		SDLMain.mcSetFlags(1074, 1);
    	}
    }

    public static boolean IsSigned()
    {
    	// Reports false when Init has not run.
    	return (mHelper != null ? mHelper.isSignedIn() : false);
    }

    public static void GetActiveProfileToken() {
    }

    public static void ShowAchievements()
    {
    	if (mHelper != null && mHelper.isSignedIn())
    	mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), 10901);
    }

    public static void GiveAchivement(String achId)
    {
    	if (mHelper != null && mHelper.isSignedIn())
    	{
    		IntLog.d("GPS", "Giving achivement: "+achId);
    		Games.Achievements.unlock(mHelper.getApiClient(), achId);
    	}
    }

    public static void GiveAchivementNow(String achId)
    {
    	if (mHelper != null)
    	{
	    	if (mHelper.isSignedIn())
	    	{
	    		IntLog.d("GPS", "Giving achivement now: "+achId);
	    		Games.Achievements.unlock(mHelper.getApiClient(), achId);
	    	}
	    	else
	    		IntLog.d("GPS", "Giving achivement in future: "+achId);
    	}
    }

    public static void ShowLeaderboards()
    {
    	if (mHelper != null && mHelper.isSignedIn())
    	mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), 10900);
    }

    public static void PostToLB(int scores)
    {
    	if (mHelper != null && mHelper.isSignedIn())
    		Games.Leaderboards.submitScore(mHelper.getApiClient(), "CgkI3aq-t7QJEAIQAg", scores);
    }

    @Override
	public void onSignInFailed()
	{
    	IntLog.d("GPS", "Sign in failed");

        // Clears the stored account ID and name so values from an earlier sign-in do not remain.
        SDLMain.SetSetting_String("gpgsid", "", "");
        SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", "");
    	SDLMain.mcSetFlags(1074, 1);
	}
	
	@Override
	public void onSignInSucceeded()
	{
		// The success work is posted to the UI thread of the activity singleton rather than run on
		// the callback's thread.
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		    	IntLog.d("GPS", "Sign in success");
		    	IntLog.d("GPS", "Playing with ID: "+Games.getCurrentAccountName(mHelper.getApiClient()));
		    	IntLog.d("GPS", "Playing with Name: "+Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName());
                SDLMain.SetSetting_String("gpgsid", "", Games.getCurrentAccountName(mHelper.getApiClient()));
                String nm;
                try
                {
                    // Keeps the text before the first '@'; for example, "abc@x" becomes "abc", and
                    // an ID with no '@' is kept whole. On any exception the unsplit ID is stored
                    // instead.
                    nm = Games.Players.getCurrentPlayerId(mHelper.getApiClient()).split("\\@")[0];
                } catch (Exception ex)
                {
                    nm = Games.Players.getCurrentPlayerId(mHelper.getApiClient());
                }
                SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", nm);
		    	SDLMain.mcSetFlags(1074, 2);
            }
		});
	}
}
