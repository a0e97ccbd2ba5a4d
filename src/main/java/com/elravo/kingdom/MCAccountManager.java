/*
 * Chooses the device's Google account that identifies the player and reports it to a listener.
 * GetGoogleAccountID first reuses the account name saved in private preferences. Otherwise it
 * signs in directly with a single account, shows a radio-button chooser for several, or shows an
 * alert when there are none. Success goes through AuthOK, which saves the name and, if a listener
 * is waiting, notifies it and the game, then resets listener, account and state. Exceptions and
 * backing out of the chooser report two empty strings. One shared instance from getInst holds this
 * state, so a new request replaces any pending listener.
 */
package com.elravo.kingdom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class MCAccountManager {
	
	/**
	 * Receives an account name and a token; "seamless" stands in for the token when none was
	 * fetched, and two empty strings signal failure.
	 */
	public interface MCAccountListener{
		public void GotGoogleID(String id, String token);
	}
	
	/**
	 * Request progress: STATE_REQUESTED_KEY is set before an account is chosen, and
	 * STATE_STARTED_INTENT once the approval screen has been launched.
	 */
	public static int STATE_NONE = 0;
	public static int STATE_REQUESTED_KEY = 1;
	public static int STATE_STARTED_INTENT = 2;
	public static int STATE_INVALID_TOKEN = 3;
	
	protected AccountManager mAccountManager = null;
	
	protected Account mActiveAccount = null;
	
	protected MCAccountListener mCurrentListener = null;
	
	protected int mStateNow = STATE_NONE;
	
	protected String mActiveToken = "";
	
	public String ACCOUNT_TYPE = "ah";
	
	public MCAccountManager(){
		mAccountManager = AccountManager.get(SDLActivity.mSingleton);
	}
	
	protected static MCAccountManager mInstance = null;
	
	/**
	 * Creates the shared instance on first use; the constructor reads SDLActivity.mSingleton, so
	 * the activity must already exist.
	 */
	public static MCAccountManager getInst(){
		if (mInstance == null) mInstance = new MCAccountManager();
		return mInstance;
	}
	
	/**
	 * Requires mActiveAccount to be set by the caller; the game is told only when a listener is
	 * waiting, and the reset afterwards lets the next request start clean.
	 */
	public void AuthOK(){		
		SaveLoggedUser(mActiveAccount.name);
		if (mCurrentListener!=null){
			mCurrentListener.GotGoogleID(mActiveAccount.name, "seamless");
			SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser?1:0);
		}
		mCurrentListener = null;
		mActiveAccount = null;
		mStateNow = STATE_NONE;		
	}
	
	/**
	 * Joins all Google account names with commas, so accounts a and b give "a,b" and no accounts
	 * give "". Either result, or two empty strings after an exception, is delivered on the UI
	 * thread.
	 */
	public void GetAllGoogleAccountsID(final MCAccountListener aListener){
		mCurrentListener = aListener;
		try {
			final AccountManager manager = AccountManager.get(SDLActivity.mSingleton); 
			Account[] accounts = manager.getAccountsByType("com.google");
			String aStr ="";
			for (int i=0; i<accounts.length; i++){
				aStr+=accounts[i].name+",";
			}
			// Drops the trailing comma.
			if (aStr.length()>0) aStr = aStr.substring(0,aStr.length()-1);
			final String finalStr = aStr;
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	aListener.GotGoogleID(finalStr, "seamless");
	            	return;
	            }
            });
		} catch (Exception e) {
			SDLActivity.mSingleton.runOnUiThread(new Runnable(){
				 public void run(){
					 aListener.GotGoogleID("","");
				 }
			 });
		}
	}
	
	/**
	 * Shows each account name as a 20-size text view and reuses convertView when given; getItem
	 * returns null and getItemId returns 0, so callers must work by position.
	 */
	public class MCAccountAdapter extends BaseAdapter{
		private Context mContext;
		private Account mAccounts[];
		
		public MCAccountAdapter(Context aContext, Account[] aAccounts){
			mContext = aContext;
			mAccounts = aAccounts;
		}
		
		@Override
		public int getCount() {
			return mAccounts.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View aView = convertView;
			if (aView == null){
				aView = new TextView(mContext);
			}
			((TextView)aView).setText(mAccounts[position].name);
			((TextView)aView).setTextSize(20);
			return aView;
		}
	}
	
	/**
	 * Lets the user pick one of several accounts; a choice ends in AuthOK, while the back key
	 * reports failure.
	 */
	public class SelectProfileDialog extends Dialog{
		
		private Account[] mAccounts;
		
		private ScrollView mScroll;
		private LinearLayout mContent;
		
		public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		
		public SelectProfileDialog(Context context, Account[] aSrcAccounts){
			super(context);
			mAccounts = aSrcAccounts;
		}
				
		@Override
		public void onBackPressed(){
			// Backing out clears the pending request, so a later GetGoogleAccountID starts fresh.
			dismiss();

			if (mCurrentListener!=null) {
				mCurrentListener.GotGoogleID("", "");
				mCurrentListener = null;
			}
			mActiveAccount = null;
			mStateNow = STATE_NONE;
			
			IntLog.d("gauth","Dialog dismissed");
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			mContent = new LinearLayout(this.getContext());
			mContent.setOrientation(LinearLayout.VERTICAL);
			mContent.setPadding(0, 0, 0, 0);
			
			setTitle("Select your active profile:");
			
			int yAdd = 0;
			
			final RadioGroup aGroup = new RadioGroup(this.getContext());
			
			// Each button carries its account as tag and is added in array order, so a button's
			// child index equals its account index.
			for (int i=0; i<mAccounts.length; i++){
				RadioButton aButton = new RadioButton(this.getContext());
				aButton.setTag(mAccounts[i]);
				aButton.setText(mAccounts[i].name);
				aGroup.addView(aButton);
				yAdd += 90;
			}
			mContent.addView(aGroup);
			
			final Dialog aDialog = this;
			
			Button aButton = new Button(this.getContext());		
			aButton.setText("Select profile");
			aButton.setTextSize(15);
			aButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int aSel = aGroup.getCheckedRadioButtonId();
					
					IntLog.d("gauth","Selected id: "+aSel);
					
					// -1 means no button is checked; the chooser stays open behind an alert.
					if (aSel == -1){
						AlertDialog.Builder messageDialog = new AlertDialog.Builder(SelectProfileDialog.this.getContext());
							
						messageDialog.setMessage("Select at least one profile");
						messageDialog.setNeutralButton("OK",null);
						messageDialog.create().show();
					}
					else{
						// Maps the checked view id back to its position, so the second button
						// gives index 1 and mAccounts[1].
						View aButton = aGroup.findViewById(aSel);
						int aIndex = aGroup.indexOfChild(aButton);
						
						if (aIndex>=0){
							mActiveAccount = mAccounts[aIndex];
							MCAccountManager.this.AuthOK();
						}
						
						aDialog.dismiss();
					}					
				}
			});
			
			LinearLayout.LayoutParams aButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			aButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
			aButton.setLayoutParams(aButtonParams);			
			yAdd += 60;
			mContent.addView(aButton);
			
			// The scroll view keeps the select button reachable when the list is taller than the
			// screen.
			mScroll = new ScrollView(SDLActivity.mSingleton);
			mScroll.addView(mContent);
			
			setContentView(mScroll);
		}
	}
	
	public void GetGoogleAccountID(MCAccountListener currentListener){		
		// A pending listener is overwritten; the overlap is only logged.
		if (mCurrentListener!=null) IntLog.d("gauth","Listener already exists");
		
		mCurrentListener = currentListener;
		
		try{ 
			Account[] aAccounts = mAccountManager.getAccountsByType("com.google");

			// The account count is persisted in MCSettings and also sent to the game as flag 952
			// below.
			LocalSettings.SetSetting("account_count",aAccounts.length);
			
			String checkSaved = GetLoggedUser();
			// The saved name is matched case-insensitively; if that account is no longer on the
			// device, the normal choice below runs.
			if (!checkSaved.equalsIgnoreCase("")){
				Account aFoundAcc = null;
				
				for (int i=0; i<aAccounts.length; i++){
					if (aAccounts[i].name.equalsIgnoreCase(checkSaved)){
						aFoundAcc = aAccounts[i];
					}
				}
				if (aFoundAcc!=null){
					// skipping login!
					mActiveAccount = aFoundAcc;
					AuthOK();
					
					return;
				}
			}
			
			mStateNow = STATE_REQUESTED_KEY;
			
			SDLMain.mcSetFlags(952, aAccounts.length);
			
			// With no accounts, only an alert is shown.
			if (aAccounts.length == 0){
				AlertDialog.Builder messageDialog = new AlertDialog.Builder(SDLActivity.mSingleton);
				
				messageDialog.setMessage("You don't have a Google Play account. Please create one to start playing My Country Online with your friends!");
				messageDialog.setNeutralButton("OK",null);
				messageDialog.create().show();
			}
			else
			if (aAccounts.length == 1){
				mActiveAccount = aAccounts[0];
				AuthOK();
			}
			else{
				IntLog.d("gauth","Select profile dialog");
				SelectProfileDialog aDialog = new SelectProfileDialog(SDLActivity.mSingleton,aAccounts);
				aDialog.show();					
			}
		}
		catch(Exception e){
			// Failed to get google account id
			IntLog.d("gauth","Can't retreive google account id: "+e.toString()+" message: "+e.getMessage());
			if (mCurrentListener!=null) mCurrentListener.GotGoogleID("", "");
		}
	}
	
	/**
	 * Handles an auth-token result; a token completes sign-in like AuthOK but also keeps the token
	 * for InvalidateToken.
	 */
	private class GetAuthTokenCallback implements AccountManagerCallback<Bundle>{

	    @Override
	    public void run(AccountManagerFuture<Bundle> result)
	    {
	    	IntLog.d("gauth","Got auth token callback");
	        Bundle bundle;
	        try
	        {
	            bundle = result.getResult();

	            Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
	            if(intent != null)
	            {
	            	// The first approval intent, while STATE_REQUESTED_KEY, launches the approval
	            	// screen; an intent arriving after that counts as denial and reports failure.
	            	if (mStateNow == STATE_REQUESTED_KEY){
		            	mStateNow = STATE_STARTED_INTENT;
	            		SDLActivity.mSingleton.startActivity(intent);
		            	IntLog.d("gauth","Requesting user input");
	            	}
	            	else{
	            		// ERROR - user denied authorization
	            		if (mCurrentListener!=null) mCurrentListener.GotGoogleID("", "");
	            		mCurrentListener = null;
	            		mActiveAccount = null;
	            		mStateNow = STATE_NONE;
	            		IntLog.d("gauth","Failed to get user token - probably he denied");
	            	}
	            }
	            else{
	                // got a token
	                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	                IntLog.d("gauth","Got auth token, authentication succeeded");
	                
	                // mActiveAccount must have been set by whoever requested the token.
	                SaveLoggedUser(mActiveAccount.name);
	                
	                if (mCurrentListener!=null) mCurrentListener.GotGoogleID(mActiveAccount.name, token);
	                SDLMain.SetCurrentLoggedUser(mActiveAccount.name, SDLMain.mRewriteUser?1:0);
	                
	                // Kept past the reset so LogOut can invalidate it.
	                mActiveToken = token;
	                
	                mCurrentListener = null;
	                mActiveAccount = null;
	                mStateNow = STATE_NONE;
	            }
	        } 
	        catch (Exception e)
	        {
	        	// ERROR
        		if (mCurrentListener!=null) mCurrentListener.GotGoogleID("", "");
        		// getResult throws when the request was cancelled or failed, and the whole request
        		// is reset.
        		mCurrentListener = null;
        		mActiveAccount = null;
        		mStateNow = STATE_NONE;
	            IntLog.d("gauth","Got exception: "+e.getMessage());
	        }
	    }
	}
	
	/**
	 * An empty result means no saved user, and it is also returned when reading fails.
	 */
	public String GetLoggedUser(){
		String aId = "";
		try{
			SharedPreferences preferences = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);			
			aId = preferences.getString("UserID", "");
		}
		catch(Exception e){
			IntLog.d("gauth","Cannot get logged user");
		}
		return aId;
	}
	
	public void SaveLoggedUser(String aUserId){
		try{
			SharedPreferences preferences = SDLActivity.mSingleton.getSharedPreferences("MCAccountManager", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("UserID",aUserId);
			ed.commit();
		}
		catch(Exception e){
			IntLog.d("gauth","Cannot save logged user: "+aUserId);
		}
	}
	
	public void InvalidateToken(){
		// Removes the last received token from the cache for this account type, so the next
		// request fetches a fresh one.
		mAccountManager.invalidateAuthToken("com.google", mActiveToken);
	}
	
	public void LogOut(){
		InvalidateToken();
		// Clearing the saved name means the next GetGoogleAccountID offers the chooser again when
		// several accounts exist.
		SaveLoggedUser("");
	}
	
	public void OnResume(){
		if (mCurrentListener!=null){
		}
	}
}
