/*
 * Connects the game's SDL activity to an embedded view and its background service. The constructor
 * first checks a game setting. If the check fails, it returns before creating anything, so fzView
 * stays null and every lifecycle, setter and show method below does nothing. Otherwise it starts
 * and binds the service, creates the view and registers itself as the view's observer. PushView
 * then attaches the view to the activity on the UI thread. Setters forward player data to the
 * view's controller, while observer callbacks go the other way: they pause the game, grant bonuses
 * and update an event counter through SDLMain calls.
 */
package com.elravo.kingdom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.gcm.GCMRegistrar;

/**
 * Registered as the view's observer, so the view reports visibility, rewards and event-count
 * changes back through these callbacks.
 */
public class FunHelper implements FzObserver{

	/**
	 * Stays null when CanStartFun refused; each public entry point except CanStartFun checks it
	 * first.
	 */
	private FzView fzView;
	private boolean serviceActive;
	/**
	 * Written only by the connection callbacks and declared volatile, so a thread reading it sees
	 * the latest binder proxy or null.
	 */
	private volatile FzServiceInterface fzService;
	
	private SDLActivity activity;
		
	private FunValuesProvider provider;
	
	public FunHelper(SDLActivity act){	
		// An early return leaves every field at its default, with serviceActive false, and the
		// fzView null checks rely on that.
		if (!CanStartFun()){
			IntLog.d("FUNZAY", "No show!");
			return;
		}
		IntLog.d("FUNZAY", "Initing");
		serviceActive = false;
		activity = act;
		// The provider must exist before startService, which wraps it in the Settings passed to
		// the service, and activity must already be set because startService calls it.
		provider = new FunValuesProvider();
		startService();
		fzView = new FzView(SDLActivity.mSingleton);		
		if(fzView!=null)		
			fzView.addObserver(this);
		else
			IntLog.d("FUNZAY", "View is null");		
		IntLog.d("FUNZAY", "Inited!");		
	}
	
	/**
	 * Both starts and binds the service: starting keeps it alive apart from any binding, and
	 * binding delivers the binder to connection.
	 */
	private void startService(){
		Settings settings = new Settings(provider);
		// creating intent for service with properties
		Intent serviceStart = new Intent(SDLActivity.mSingleton, FzService.class);
		serviceStart.putExtra("KEY_SETTINGS", settings);
		IntLog.d("FUNZAY", "CHECKING isGcmEnabled");
		// The manifest is checked for push registration before the service is launched, only when
		// the provider reports push messaging enabled.
		if (settings.getGameValuesProvider().isGcmEnabled()) {
			IntLog.d("FUNZAY", "true");
			GCMRegistrar.checkManifest(activity.getApplicationContext());
		}
		IntLog.d("FUNZAY", "CHECKING done");
		// starting service
		activity.startService(serviceStart);
		activity.bindService(serviceStart, connection, Context.BIND_AUTO_CREATE);
		// Marks the service as started, so OnDestroy knows it must stop it.
		serviceActive = true;
	}
	
	/**
	 * Reads the integer setting offer_type, defaulting to 1; only the value 1 allows the feature,
	 * so for example 0 or 2 returns false.
	 */
	public boolean CanStartFun(){		
		// Check if user is allowed to use Funzay
		int offer_type = SDLMain.GetSetting_Int("offer_type", "", 1);
		if (offer_type != 1) return false;
		return true;
	}
	
	public void OnActivityResult(int requestCode, int resultCode, Intent data){
		if (fzView!=null) fzView.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Unbinds before stopping, because a service bound with BIND_AUTO_CREATE is not destroyed
	 * while a binding remains; resetting serviceActive keeps a second call from stopping it again.
	 */
	public void OnDestroy(){
		if (fzView!=null){
			if (connection!=null && activity!=null) activity.unbindService(connection);			
			if (activity!=null && serviceActive) activity.stopService(new Intent(activity, FzService.class));
			serviceActive = false;
		}
	}
	
	public boolean OnKeyDown(int keyCode, KeyEvent event){
		// Returns whether the view consumed the key; false lets the activity handle it normally.
		if (fzView!=null) return fzView.onKeyDown(keyCode, event);
		return false;		
	}
	public void OnResume(){
		if (fzView!=null) fzView.onResume();
	}
	public void PushView(){
		if (fzView!=null){
			IntLog.d("FUNZAY", "Push view!");
			SDLActivity.mSingleton.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Runs on the UI thread because addContentView changes the view hierarchy; the
					// view is stretched over the whole activity.
					SDLActivity.mSingleton.addContentView(fzView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// Flag 1004 carries the view's event count to the game, the same flag
					// onEventsCountChange updates later.
					SDLMain.mcSetFlags(1004, fzView.getController().getNumberOfEvents());
					// The support id and saved level are each pushed only when present, and each
					// is wrapped separately, so a failure in one neither skips the other nor
					// crashes the UI thread.
					try{
    					String supportid = SDLActivity.mSingleton.getGUID();
    					if (supportid!=null && !supportid.equals("")){
    						SetSupportID(supportid);
    					}
    				}
    				catch(Exception e){
    				}
    				try{
    					SharedPreferences preferences = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
    					int lev = preferences.getInt("MC_level", 0);
    					// A missing key yields 0, which is never sent.
    					if (lev>0) SetLevel(lev);
    				}
    				catch(Exception e){
    				}
				}
				
			});
		}
	}
	public void SavePayment(String id, String transid, Double price, String currcode, Double geram){
		if (fzView!=null){
			IntLog.d("FUNZAY", "Save payment: "+id);
			fzView.getController().savePayment(id, transid, price, currcode, geram);
		}
	}
	public void SetLevel(int level){
		if (fzView!=null) {
			// Also stored in the provider, whose getPlayerLevel returns it as text, for example 12
			// becomes "12".
			provider.mLevel = level;
			IntLog.d("FUNZAY", "Set level: "+level);
			fzView.getController().setPlayerLevel(level);
		}
	}
	
	public void SetPushNotif(boolean enable){
		if (fzView!=null){
			IntLog.d("FUNZAY", "Set push notif: "+enable);
			// One flag drives both notifications and pushes.
			fzView.getController().setNotificationsAllowed(enable);
			fzView.getController().setPushesAllowed(enable);
		}
	}
	public void SetSupportID(String sID){
		if (fzView!=null) {
			IntLog.d("FUNZAY", "Set support id: "+sID);
			fzView.getController().setSupportId(sID);
		}
	}

	/**
	 * Returns true whenever the view exists, even if showing threw; false means the feature is
	 * off.
	 */
	public boolean ShowFunzay(){
		if (fzView!=null){
			IntLog.d("FUNZAY", "Show funzay");
			try{
				fzView.getController().showFunzay(Constants.Location.PAGE_EMPTY);
			}
			catch(Exception e){
				IntLog.d("FUNZAY", "Show failed with exception: "+e);
			}
			return true;				
		}
		return false;
	}
	
	// interfaces
	
	@Override
	public void onShow() {
		IntLog.d("FUNZAY", "onShow");
		// Argument 1 fully pauses the game while the view is visible; onHide passes 0 to resume
		// it.
		SDLMain.mcFullPauseEvent(1);
	}

	@Override
	public void onHide() {
		IntLog.d("FUNZAY", "onHide");
		SDLMain.mcFullPauseEvent(0);
	}

	@Override
	public void onOfferShow() {
		
	}

	@Override
	public void onOfferHide() {
		
	}

	@Override
	public PlayerInfo getPlayerInfo() {
		return null;
	}

	@Override
	public void onNewsUpdate(int countNewNews) {
		
	}

	@Override
	public void onUserReward(String rewardSysName, int rewardValue) {
		IntLog.d("FUNZAY", "onUserReward: "+rewardSysName+" / "+rewardValue);
		// The reward name picks the bonus slot: "money" fills the second argument and "premium"
		// the first, so ("money", 50) calls mcSetBonus(0, 50). Bonuses apply only after
		// SDLMain.mainInit, but mcFinishBonuses runs for any reward.
		if (rewardSysName.equals("money") && SDLMain.mainInit) SDLMain.mcSetBonus(0, rewardValue);
		if (rewardSysName.equals("premium") && SDLMain.mainInit) SDLMain.mcSetBonus(rewardValue, 0);
		SDLMain.mcFinishBonuses();
	}

	@Override
	public void onEventsCountChange(int eventsCount) {
		IntLog.d("FUNZAY", "onEventsCountChange: "+eventsCount);
		SDLMain.mcSetFlags(1004, eventsCount);
	}

	@Override
	public void didReceiveUnknownJSMessage(String msg, String params) {
	}

	@Override
	public void onUserData(String data) {
		IntLog.d("FUNZAY", "onUserData: "+data);
	}
	
    /**
     * Instance field initializers run before the constructor body, so connection exists even when
     * the constructor returns early.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fzService = FzServiceInterface.Stub.asInterface(service);
            // The page opens on the host that the service uses.
            fzView.getController().setService(fzService);
            IntLog.d("FUNZAY", "onServiceConnected: " + name);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the controller's service, so it stops using the lost binder until the service
            // reconnects.
            fzService = null;
            fzView.getController().setService(null);
            IntLog.d("FUNZAY", "onServiceDisconnected: " + name);
        }
    };

}
