/*
 * Wraps the Facebook SDK session for the game. It opens, restores and saves the active Session,
 * logs app events, asks for extra permissions, and sends Graph requests and web dialogs whose
 * outcomes go to SDLMain callbacks with the caller's requestID and a numeric status. Sessions
 * opened or restored here report every state change through statusCallback into
 * OnSessionStateChange. That method reports sign-in or sign-out, fetches a pending incoming
 * request once the session opens, and settles a pending permission request. OnCreate must run
 * before any Log* method, because it creates the logger they use. Dialog and API calls first check
 * for an open session, then do their work on the activity's UI thread.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FBInterface
{  
	private String TAG="FB_interface";
	/**
	 * Incoming request id passed to OnCreate; it may be null. OnSessionStateChange reads it on the
	 * first opened state and then clears it, so the request is fetched at most once.
	 */
	private String mRequestID;
	/**
	 * Set by ReauthWithPermission when it asks for a publish permission. The next state change of
	 * any kind clears it in OnSessionStateChange, which then reports the result for
	 * mPendingReauthPermission.
	 */
	private boolean pendingPublishReauthorization = false;
    /**
     * Permission name echoed back to SDLMain.FBReauthWithPermissionFinished. It is reset to ""
     * once a pending reauthorization has been reported.
     */
    private String mPendingReauthPermission = ""; 
    private Request mPendingRequest = null;
    
    /**
     * Stays null until OnCreate runs, and every Log* method calls it directly.
     */
    private AppEventsLogger logger = null;
    
    /**
     * Passed to every restore and open call in this class, so their state changes all come back
     * through OnSessionStateChange.
     */
    private Session.StatusCallback statusCallback = 
            new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                FBInterface.this.OnSessionStateChange(session, state, exception);
            }
        }; 
    	
    public boolean IsLoggedToFB()
    {
    	Session sess = Session.getActiveSession();
    	// Both conditions are needed: with no active session, or one that is created but not
    	// opened, the result is false.
    	if(sess != null && sess.isOpened())
    		return true;
    	else return false;
    }
    
    /**
     * Sends an asynchronous Graph DELETE for the request id. The "Request deleted" toast shows
     * once the call completes, whether or not the response holds an error.
     */
    private void deleteRequest(final String requestId  ) {
        Request deleteRequest = new Request(Session.getActiveSession(), requestId, null,  HttpMethod.DELETE, new Request.Callback() {
            public void onCompleted(Response response) {
                Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Request deleted", Toast.LENGTH_SHORT).show();
            }
         });


        Request.executeBatchAsync(deleteRequest);
    }

    /**
     * Fetches the request object by id and turns it into toast text. For example, data
     * {"badge_of_awesomeness":"3","social_karma":"10"} from a sender named X gives "X sent you a
     * gift", a blank line, then "Badge: 3 Karma: 10". The request is deleted afterwards unless
     * parsing failed or an error was reported.
     */
    private void getRequestData(final String inRequestId) {
        Request request = new Request(Session.getActiveSession(), inRequestId, null,  HttpMethod.GET, new Request.Callback() {
            public void onCompleted(Response response) {
                boolean requestFailed = false;
            	GraphObject graphObject = response.getGraphObject(); 
                FacebookRequestError error = response.getError();
                String result = "Incoming request";
                if (graphObject != null) {
                    if (graphObject.getProperty("data") != null) {  // if there's an custom request object, display it

                    	// Set before parsing, so if the JSON parse fails partway the toast shows
                    	// this error text instead of a partial message.
                    	result = "Error getting request info";

                        try {
                            JSONObject dataObject = new JSONObject((String) graphObject.getProperty("data"));
                            String badgeId = dataObject.getString("badge_of_awesomeness");
                            String karma = dataObject.getString("social_karma");
                        	String senderName = ( (JSONObject)graphObject.getProperty("from") ).getString("name");
                        	result = senderName + " sent you a gift";
                            result += "\n\n" + "Badge: " + badgeId + " Karma: " + karma;
						} catch (JSONException e) {
							requestFailed = true;
						}
                    }
                    else if (error != null) {  // an error occurred, display it
                        result = "Error getting request info";
                        requestFailed = true;
                    }
                }
                else if (error != null) {  // the request could not be read, so it is kept
                    result = "Error getting request info";
                    requestFailed = true;
                }
                // Shows the text built above, which is "Incoming request" when no branch changed
                // it.
                Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), result, Toast.LENGTH_LONG).show();
                // Only a JSON failure or an error sets requestFailed. A null graph object without
                // an error still leads to the request being deleted.
                if (requestFailed == false) {
                	deleteRequest(inRequestId); // delete the request.
                }
            }    
         });
        Request.executeBatchAsync(request);
    }
    
    public void OnResume()
    {
    	IntLog.d(TAG, "FB OnResume()");
    	// Marks the app as activated for Facebook app-event tracking each time the activity
    	// resumes.
    	AppEventsLogger.activateApp(SDLActivity.mSingleton);
    }
    
    public void LogActivated()
    {
    	logger.logEvent("fb_mobile_activate_app");
    	IntLog.v(TAG, "LogActivated");
    }
    
    /**
     * Logs one item of contentType/contentId as spent credits, with amount as the summed value.
     */
    public void LogCBSpent(String contentType, int contentId, int amount)
    {
    	Bundle params = new Bundle();
    	params.putString("fb_num_items", "1");
    	params.putString("fb_content_type", contentType);
    	params.putString("fb_content_id", Integer.toString(contentId));
    	logger.logEvent("fb_mobile_spent_credits", amount, params);
    	IntLog.v(TAG, "LogCBSpent: " + params.toString());
    }
    
    public void LogLevelUp(int level)
    {
    	Bundle params = new Bundle();
    	params.putString("fb_level", Integer.toString(level));
    	logger.logEvent("fb_mobile_level_achieved", params);
    	IntLog.v(TAG, "LogLevelUp: " + params.toString());
    }
    
    // amount is given in cents
    public void LogPurchase(String contentType, String contentId, double amount)
    {
    	Bundle params = new Bundle();
    	params.putString("fb_num_items", "1");
    	params.putString("fb_content_type", contentType);
    	params.putString("fb_content_id", contentId);
    	params.putString("fb_currency", "USD");
    	// Converts cents to dollars for the summed value, so an amount of 499 is logged as 4.99 in
    	// USD.
    	logger.logEvent("fb_mobile_purchase", amount / 100.0, params);
    	IntLog.v(TAG, "LogPurchase: " + params.toString() + "amount = " + amount / 100.0);
    }
    
    public void LogTutorialCompleted()
    {
    	Bundle params = new Bundle();
    	params.putString("fb_success", "1");
    	// Sends an empty content id next to the success flag.
    	params.putString("fb_content_id", "");
    	logger.logEvent("fb_mobile_tutorial_completion", params);
    	IntLog.v(TAG, "LogTutorialCompleted: " + params.toString());
    }
    
    public void LogUniquePaying()
    {
    	IntLog.v(TAG, "LogUniquePaying");
    	// Unlike the other events, this name has no fb_ prefix.
    	logger.logEvent("mobile_paying_user");
    }
    
    /**
     * Passes no saved state. allowUI only changes anything when the active session is already
     * closed, which is the branch that calls openActiveSession.
     */
    public void LoginToFB(boolean allowUI)
    {
    	IntLog.d(TAG, "LoginToFB with sess = " + Session.getActiveSession());
    	OpenSession(null, allowUI);
    }
    
    //mode == 1 - close session and clear all tokens
    //any other mode - close session
    public void Logout(int mode)
    {
    	Session sess = Session.getActiveSession();
    	if(sess != null)
    	{
    		// Only mode 1 also clears the token information; any other value just closes the
    		// session.
    		if(mode == 1)
    		{
    			sess.closeAndClearTokenInformation();
    		}
    		else
    		{
    			sess.close();
    		}
    	}
    }
	
	// Asks Facebook for "me"; AccountHelper keeps the e-mail and id from the answer.
	public void GetCustomFBID()
	{
		Session sess = Session.getActiveSession();
		// With no open session nothing is sent, so AccountHelper gets no callback.
		if(sess != null && sess.isOpened())
		{
			new AsyncFacebookRunner().request("me", new AccountHelper());
		}
	}
	
    /**
     * Returns true when every element of subset is in superset, and so also when subset is empty.
     * A single missing element returns false at once.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
    //requestId - FB request ID - can be null
	public void OnCreate(Bundle savedInstanceState, String requestId) 
	{
        IntLog.d(TAG, "OnCreate: " + savedInstanceState);
        // Stored before the session is opened, so the first opened-state callback can find and
        // fetch it.
        mRequestID = requestId;
        // Creating the logger here is what lets the Log* methods work; calling them before
        // OnCreate fails on the null logger.
        logger = AppEventsLogger.newLogger(SDLActivity.mSingleton);        
        // Opens without login UI at startup.
        OpenSession(savedInstanceState, false);        
	}
	
	/**
	 * Does one of three things. With no active session, it builds one from saved state, a stored
	 * token or nothing, and activates it. With a session that is neither opened nor closed, it
	 * opens it for read. With a closed session, it reopens it through openActiveSession. An
	 * already open session is left as it is.
	 */
	public void OpenSession(Bundle savedInstanceState, boolean allowUI)
	{
		IntLog.d(TAG, "OpenSession bundle = " + savedInstanceState + ", allowUI = " + allowUI);
		Session sess = Session.getActiveSession();
        if(sess != null)
        {
            IntLog.d(TAG, "OpenSession session = " + sess + " -- and session opened is " + sess.isOpened() + " --- and session closed is " + sess.isClosed());
        }
		if (sess == null) 
        {
            if (savedInstanceState != null) 
            {
                // Tries the activity's saved instance state first. If that gives nothing, the code
                // falls back to a token stored in preferences.
                sess = Session.restoreSession(SDLActivity.mSingleton.getApplicationContext(), null, statusCallback, savedInstanceState);
            }
            //if session is null now - check if we have saved accessToken and reauthorize with it
            SharedPreferences prefs = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
            // Reads the token even when restore succeeded, but only uses it when no session was
            // restored.
            String accessTk = prefs.getString("access_token", null);
            if (sess == null) 
            {
                sess = new Session(SDLActivity.mSingleton.getApplicationContext());
                // The stored token is removed from preferences before it is used, so it is tried
                // at most once, even if opening with it fails.
                if (accessTk != null)
                {
                	IntLog.d(TAG, "Found old access_token");
                	SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("access_token", null);
                    editor.commit();
                    // Rebuilds a token from the raw string alone; every other argument is null.
                    AccessToken token = AccessToken.createFromExistingAccessToken(accessTk, 
	                         null, null, null, null);
                    sess.open(token, statusCallback);
    	            IntLog.d(TAG, "Session state changed to " + sess.getState());
                }
            }
            // Activated before any open request is made, so later calls such as onActivityResult
            // find this session.
            Session.setActiveSession(sess);
            IntLog.d(TAG, "After activation session state changed to " + sess.getState());            
            // A session that loaded a cached token at construction is opened for read, with the
            // email permission and a friends audience.
            if(sess.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
            	sess.openForRead(new Session.OpenRequest(SDLActivity.mSingleton)
                    .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                    .setPermissions(Arrays.asList("email"))
                    .setCallback(statusCallback));
            }
        }    
        else if (!(sess.isOpened() || sess.isClosed())) 
        {
            IntLog.d(TAG, "Asking for openForRead permissions");
            sess.openForRead(new Session.OpenRequest(SDLActivity.mSingleton)
                    .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                    .setPermissions(Arrays.asList("email"))
                    .setCallback(statusCallback));        
        }
        else if(!sess.isOpened())
        {
        	IntLog.d(TAG, "Opening existing session");
        	// allowUI is passed as the allowLoginUI flag, so a false value reopens only
        	// without showing login UI.
        	Session.openActiveSession(SDLActivity.mSingleton, allowUI, statusCallback);
        	IntLog.d(TAG, "Current session after opening = " + Session.getActiveSession());       
        }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Requires an active session, because the result is passed straight to it without a null
		// check.
		IntLog.d(TAG, "onActivityResult with session = " + Session.getActiveSession() + " and requestCode = " + requestCode + " and resultCode = " + resultCode);
		Session.getActiveSession().onActivityResult(SDLActivity.mSingleton, requestCode, resultCode, data);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    IntLog.d(TAG, "onRestoreInstanceState");
	    if (savedInstanceState != null) 
	    {
	    	IntLog.d(TAG, "Restoring session from savedstate: " + savedInstanceState);
	        // Rebuilds the session saved by onSaveInstanceState and attaches statusCallback, so
	        // its later changes reach OnSessionStateChange.
	        Session session = Session.restoreSession(SDLActivity.mSingleton.getApplicationContext(), null, statusCallback, savedInstanceState);
	        IntLog.d(TAG, "Setting active session to: " + session);
	        Session.setActiveSession(session);	            
	    }
	}

	public void onSaveInstanceState(Bundle outState) {
	    IntLog.d(TAG, "onSaveInstanceState");
	    // Stores the active session in the bundle so that onRestoreInstanceState or OpenSession
	    // can restore it.
	    Session.saveSession(Session.getActiveSession(), outState);
	}
	
	/**
	 * Reports sign-in to SDLMain.FBDidSignIn as 0 on any opened state and 1 on any closed state;
	 * other states report nothing. It then settles a pending permission request: 0 means granted
	 * and 1 means missing or not resolved.
	 */
	private void OnSessionStateChange(Session session, SessionState state, Exception exception) 
	{
	    IntLog.d(TAG, "OnSessionStateChange state = " + state);
		if (state.isOpened()) {
	        if(mRequestID != null)
	        {        	
	        	getRequestData(mRequestID);
	    		mRequestID = null;
	        }
	        IntLog.d(TAG, "Logged in to FB");
	        SDLMain.FBDidSignIn(0);
	    } else if (state.isClosed()) {
	        SDLMain.FBDidSignIn(1);
	    }
		// After a permissions request, an OPENED_TOKEN_UPDATED state means the token changed. The
		// grant is checked against the session's current permissions.
		if(pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED))
		{
			IntLog.d(TAG, "OnSessionStateChange: pendingPublishReauthorization");
		    pendingPublishReauthorization = false;
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(Arrays.asList(mPendingReauthPermission), permissions)) {
                IntLog.d(TAG, "OnSessionStateChange haven't found permission " + mPendingReauthPermission + " in session");
                SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
            }
            else
            {
            	SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 0);
            }
            mPendingReauthPermission = "";
		}
		// Reached only when the state was not OPENED_TOKEN_UPDATED, because the block above clears
		// the flag. Any other state change while a request is pending is therefore reported as
		// code 1.
		if(pendingPublishReauthorization)
		{
			IntLog.d(TAG, "pendingPublishReauthorization completed");
			pendingPublishReauthorization = false;
			SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 1);
			mPendingReauthPermission = "";
	    }
	}
	 
    /**
     * Reports through FBReauthWithPermissionFinished. Code 3 means no open session and code 2
     * means the permission is already held. Otherwise it asks for the permission as a publish
     * permission, and OnSessionStateChange later reports 0 or 1.
     */
    public void ReauthWithPermission(String what)
    {
    	IntLog.d(TAG, "ReauthWithPermission with " + what);
        // Stored before the checks, so even the immediate code 3 or code 2 report names the
        // permission.
        mPendingReauthPermission = what;
        Session session = Session.getActiveSession();
        if(session == null || !session.isOpened())
        {
        	SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 3);
        	return;
        }
        List<String> permissions = session.getPermissions();
        if (!isSubsetOf(Arrays.asList(what), permissions)) 
        {
	        // Set before the request is made, so the state change it causes is treated as the
	        // permission result.
	        pendingPublishReauthorization = true;
        	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(SDLActivity.mSingleton, Arrays.asList(what));
        	session.requestNewPublishPermissions(newPermissionsRequest);
        }
        else
        {
        	SDLMain.FBReauthWithPermissionFinished(mPendingReauthPermission, 2);        	
        }
    }
   	    	        	
	/**
	 * Sends the query as parameter q in a GET to /fql. The callback is empty, so the caller gets
	 * no result back.
	 */
	public void MakeFQLQuery(final String query) 
	{
    	final Session sess = Session.getActiveSession();		 
    	if (sess != null && sess.isOpened())
    	{
			SDLActivity.mSingleton.runOnUiThread(new Runnable()
					{
					public void run()
					{
		    			IntLog.d(TAG, "MakeFQLQuery: query = " + query);
			        	Bundle params = new Bundle();
			            params.putString("q", query);
			            
			            // Make the API call
			            Request request = new Request(sess,
			                                        "/fql",
			                                        params,
			                                        HttpMethod.GET,
			                                        new Request.Callback()
			                                        {
			                                            public void onCompleted(Response response) 
			                                            {
			                                            }
			                                        });
			        	Request.executeBatchAsync(request);		
	        			IntLog.d(TAG, "MakeFQLQuery: requesting");
			        }			            
			});                    
        }
    }
	    
	/**
	 * Reports to FBMakeRequestFinished: 0 with the post id when posted, 1 when closed with Cancel
	 * (no post_id), 2 when closed with the x, and 3 for any other error. Nothing is reported when
	 * the session is not open.
	 */
	public void ShowFeedDialog(final Bundle postParams, final int requestID)
	{
		IntLog.d(TAG, "ShowFeedDialog");
		Session sess = Session.getActiveSession();
		if (sess != null && sess.isOpened()) {
			IntLog.d(TAG, "ShowFeedDialog: constructing");
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() { 

                	// Uses the active session as it is when the UI thread runs this, not the one
                	// checked before posting.
                	WebDialog feedDialog = (
                			new WebDialog.FeedDialogBuilder(SDLActivity.mSingleton,
                					Session.getActiveSession(),
                					postParams))
                					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

                						@Override
                						public void onComplete(Bundle values,
                								FacebookException error) {
                							if (error == null) {
                								// When the story is posted, echo the success
                								// and the post Id.
                								final String postId = values.getString("post_id");
                								if (postId != null) {
                									Toast.makeText(SDLActivity.mSingleton,
                											"Posted to Facebook",
                											Toast.LENGTH_SHORT).show();
                	                			SDLMain.FBMakeRequestFinished(postId, requestID, 0);
                								} else {
                									// User clicked the Cancel button
                									// Record request & mark it
                		                			SDLMain.FBMakeRequestFinished("Canceled", requestID, 1);
                								}
                							} else if (error instanceof FacebookOperationCanceledException) {
                								// User clicked the "x" button
                								// Record request & mark it
	                			                SDLMain.FBMakeRequestFinished(error.toString(), requestID, 2);
                							} else {
                								// Generic, ex: network error
                								Toast.makeText(
                										SDLActivity.mSingleton.getApplicationContext(),
                										"Error posting to Facebook",
                										Toast.LENGTH_SHORT).show();
                								// Record request & mark it
                			                	SDLMain.FBMakeRequestFinished("Generic error", requestID, 3);
                							}
                						}
                					}).build();
                	IntLog.d(TAG, "ShowFeedDialog: showing");
                	feedDialog.show();
                }
            });																		
		}
		// Logged even when no dialog was scheduled because the session was not open.
		IntLog.d(TAG, "ShowFeedDialog: done");
    }	    
	
	/**
	 * Uses the same status codes as ShowFeedDialog: 0 with the request id, 1 for Cancel (no
	 * "request" value), 2 for closing with the x, and 3 for other errors. Nothing is reported when
	 * the session is not open.
	 */
	public void ShowRequestDialog(final Bundle postParams, final int requestID)
	{
		Session sess = Session.getActiveSession();
		if (sess != null && sess.isOpened()) 
		{
			IntLog.d(TAG, "ShowRequestDialog with params: " + postParams);
	        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() {
                    WebDialog requestDialog = (
                        new WebDialog.RequestsDialogBuilder(SDLActivity.mSingleton,
                            Session.getActiveSession(),
                            postParams))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                                @Override
                                public void onComplete(Bundle values,
                                    FacebookException error) 
                                {
                                    if (error != null) 
                                    {
	               				    	if (error instanceof FacebookOperationCanceledException)
	               				    	{
	              				    		SDLMain.FBMakeRequestFinished(error.toString(), requestID, 2);
		               			        } 
	               				    	else 
	               				    	{
		               					    Toast.makeText(SDLActivity.mSingleton.getApplicationContext(),
		               					        "Error sending request",
		               					        Toast.LENGTH_SHORT).show();
		                			        // Record request & mark it
		                			        SDLMain.FBMakeRequestFinished("Generic error", requestID, 3);
	               				    	}   					    
                                    } 
                                    else 
                                    {
                                        // The id of the request sent is read from the "request"
                                        // key; a null value means the user cancelled.
                                        final String requestId = values.getString("request");
                                        if (requestId != null) 
                                        {
                                            Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), 
		                			            	"Request sent",
		                			            	Toast.LENGTH_SHORT).show();
                                            //Record request & mark it
	                			            SDLMain.FBMakeRequestFinished(requestId, requestID, 0);
	                			        } 
                                        else 
                                        {
                                            // User clicked the Cancel button
                                            //Record request & mark it
		                			        SDLMain.FBMakeRequestFinished("Canceled", requestID, 1);
                                        }
                                    }   
                                }

                            }).build();
                    requestDialog.show();
                }
            });
        }
    }
	    
	/**
	 * Runs a Graph request on the UI thread and reports through FBMakeRequestFinished. Code 0
	 * comes with the response JSON text, 1 with the error text, and 2 when the JSON cannot be read
	 * from the response.
	 */
	public void MakeAPICall(final String graphPath, final Bundle postParams, final String methodName, final int requestID)
	{                    
		Session sess = Session.getActiveSession();
		if (sess != null && sess.isOpened()) 
		{
	        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                public void run() {
                    HttpMethod httpMethod = HttpMethod.GET;
                    // Matching is exact and case-sensitive, so "post" or any other value falls
                    // back to GET.
                    if (methodName.equals("POST"))
                    {
                    	httpMethod = HttpMethod.POST;
                    }
                    else if (methodName.equals("DELETE"))
                    {
                    	httpMethod = HttpMethod.DELETE;
                    }
                    Request request = new Request(Session.getActiveSession(),
                            graphPath,
                            postParams,
                            httpMethod,
                            new Request.Callback()
                            {
                                public void onCompleted(Response response)
                                {
                                	FacebookRequestError error = response.getError();
                                	if (error != null)
                                	{
                        		        // Record request & mark it
	                			        SDLMain.FBMakeRequestFinished(error.toString(), requestID, 1);
                                	}
                                	else
                                	{
		                	            try
		                	            {
		                            	// A response with no error but no graph object throws here
		                            	// and is reported as code 2.
		                            	JSONObject jsObj = response.getGraphObject().getInnerJSONObject();
		                                IntLog.d(TAG, "MakeAPICall ["+graphPath+"] with id "+requestID+" and params ["+postParams+"] -> JSON: "+jsObj);
	                        		    // Record request & mark it
		                	            SDLMain.FBMakeRequestFinished(jsObj.toString(), requestID, 0);
		                	            // The toast only shows for the photo upload path that
		                	            // PublishPhoto uses.
		                	            if(graphPath.equals("me/photos"))
		                	            	Toast.makeText(SDLActivity.mSingleton.getApplicationContext(), "Posted to Facebook", Toast.LENGTH_SHORT).show();
		                	            }
		                	            catch(Exception e)
		                	            {
		                	            	SDLMain.FBMakeRequestFinished("Failed to get JSON from resonse", requestID, 2);
		                	            	IntLog.d(TAG, "MakeAPICall failed to get JSON");
		                	            }                                    
                                	}
                                }   
                            });
                    Request.executeBatchAsync(request);
                }
            });
		}
	}
	    
	// Fill parameters and send photo to FB WALL
	public void PublishPhoto(Bitmap photo, Bundle postParams, final int requestID) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes at JPEG quality 100 into memory before the upload.
		photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] byteArray = baos.toByteArray();
	    
		Bundle params = new Bundle();
		params.putString("message", "");
		params.putByteArray("picture", byteArray);
        // Posts through MakeAPICall, so the upload result reaches FBMakeRequestFinished under the
        // same requestID and codes.
        MakeAPICall("me/photos", params, "POST", requestID);
	}

}
