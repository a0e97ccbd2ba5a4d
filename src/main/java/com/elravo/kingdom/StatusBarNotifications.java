/*
 * Android service that schedules local status-bar notifications from the game and notifications
 * taken from a server reply. Static fields are shared between the static entry points and the
 * service instance, which registers itself as singleton when it is constructed. Static calls made
 * before the service exists only store their request. AddNotification saves the text and due time
 * in the "StatusBar_Save" preferences and arms a one-shot Timer. onStartCommand reloads that saved
 * entry and reschedules the remaining delay, and it either reuses a cached server notification or
 * fetches a new one, whose reply arrives through ByteArrayLoaded. SendNotificationNow checks
 * several flags before it posts a notification and then clears the saved entry.
 */
package com.elravo.kingdom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class StatusBarNotifications extends Service {
	
	/**
	 * Used both as the ticker text and as the expanded title of every notification.
	 */
	protected static String caption = "Rule the Kingdom";
	
	/**
	 * Null until the system constructs the service; static methods check it before they touch
	 * preferences.
	 */
	protected static StatusBarNotifications singleton = null;	
	
	/**
	 * When setActive(false) clears this, each notification that comes due is dropped at send time,
	 * but its timer still fires.
	 */
	protected static boolean isActive = true;
	
	protected static long notifToSend = 0;
	/**
	 * Three-state value: 0 means not set yet and is loaded from preferences in onStartCommand, 2
	 * means enabled and 1 means disabled; only 1 blocks sending.
	 */
	protected static int isEnabled = 0;
	/**
	 * Game-level toggle saved as "notif_genabled"; it blocks local notifications only, not server
	 * ones.
	 */
	protected static boolean isNotifGameEnabled = true;
	
	/**
	 * Text of the latest scheduled local notification; an earlier timer carrying different text is
	 * rejected when it fires.
	 */
	protected static String notificationToGoString = "";
	protected static int notificationToGoTime = 0;
	
	/**
	 * Holds a request made while no service instance existed, so onStartCommand can replay it.
	 */
	public static String pendingNotification = "";
	public static int pendingNotificationTime = 0;
	
	protected static String serverNotificationText = "";
	protected static long serverNotificationTime = 0;
	/**
	 * Epoch seconds; until this time passes, the cached server notification is reused instead of
	 * fetching a new one.
	 */
	protected static long serverNotificationCheckTime = 0;
	
	
	
	public StatusBarNotifications() 
	{
		singleton = this;
		IntLog.d("MC_dev", "StatusBarNotifications: Created");
	}
	
	/**
	 * Rereads the saved toggle when the service exists; otherwise it returns the last in-memory
	 * value, which defaults to true.
	 */
	public static boolean AreGameNotificationsEnabled()
	{
		if (singleton != null)
		{
			SharedPreferences dataStorage;						
			dataStorage = singleton.getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);		
			isNotifGameEnabled = dataStorage.getBoolean("notif_genabled", true);	
		}
				
		return isNotifGameEnabled;
	}
	
	/**
	 * Download results that arrive before the service exists are ignored.
	 */
	public static void ByteArrayLoaded(byte[] arr, Object eventData)
	{
		if (singleton != null)
		{			
			singleton.ByteArrayLoadedInst(arr, eventData);
		}
	}
	
	/**
	 * The flag flips in memory first, so if saving fails the new value still applies for this run.
	 * The native side is updated only after its main init.
	 */
	public static void OnNotifications()
	{
		try { 
			isNotifGameEnabled = !isNotifGameEnabled;
			
			if (singleton != null)
			{
				SharedPreferences dataStorage;			
				
				dataStorage = singleton.getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);	
	    		Editor edit = dataStorage.edit();
	    		
	    		edit.putBoolean("notif_genabled", isNotifGameEnabled);
	    		edit.commit();
			}
			
			if (SDLMain.mainInit)
				SDLMain.mcSetNotificationsEnabled(isNotifGameEnabled ? 1 : 0);
    	} catch ( Exception e ) {
		}	
	}
	
	/**
	 * The pending slot is cleared before scheduling so onStartCommand does not replay the request.
	 * Without a service, a later call overwrites an earlier pending one.
	 */
	public static void SendNotification(String text, int secondsToGo)
	{
		if (singleton != null)
		{
			pendingNotification = "";
			pendingNotificationTime = 0;
			
			IntLog.d("MC_dev", "SendNotification in progress, text: " + text + " time: " + secondsToGo);			
			singleton.AddNotification(text, secondsToGo);
		}
		else
		{
			pendingNotification = text;
			pendingNotificationTime = secondsToGo;
			
			IntLog.d("MC_dev", "SendNotification - no singleton");
		}
	}
	
	public static void SetNotificationEnabled(boolean enabled)
	{
		isEnabled = enabled ? 2 : 1;
		IntLog.d("MC_dev", "StatusBarNotifications: SetNotificationEnabled - " + isEnabled);
	}

	public static boolean isRunning()
	{
		return singleton != null;
	}
	
	public static void setActive(boolean active)
	{
		isActive = active;
	}
	
	public void Init()
	{				
	}
	
	/**
	 * preciseTime is in seconds; for example 90 stores now+90000 ms as the due time and fires the
	 * timer after 90000 ms.
	 */
	protected void AddNotification(final String text, int preciseTime)
	{
		IntLog.d("MC_dev", "AddNotification1");
		
		int timeAdd = preciseTime;  
		timeAdd *= 1000;
		
		// The absolute wall-clock time is saved so that a restarted service can compute the
		// remaining delay.
		long sendTime = System.currentTimeMillis() + timeAdd; 
	      	        
        try { 			
			SharedPreferences dataStorage;			
			
			dataStorage = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);	
    		Editor edit = dataStorage.edit();
    		
    		edit.putString("notif_text", text);    		
    		edit.putLong("notif_time", sendTime);    
    		edit.putInt("notif_enabled", isEnabled); 
    		edit.putBoolean("notif_genabled", isNotifGameEnabled);
    		
    		edit.commit();
    		IntLog.d("MC_dev", "Saved shared data!");
    	} catch ( Exception e ) { 
    		IntLog.d("MC_dev", "Can't save shared data: " + e.toString() + " message: " + e.getMessage());
		}
        
        notifToSend = 0;
        
		final Timer timer = new Timer();		
		
		TimerTask task = new TimerTask() {
        	
            @Override
            public void run()			
            {
            	SendNotificationNow(text, false);
            	// Each schedule creates its own Timer, so cancelling it here ends that timer's
            	// thread after its single run.
            	timer.cancel();
            }
        };
        
        // Recording this text as the latest makes every older pending local timer with different
        // text a no-op.
        notificationToGoString = text;
        notificationToGoTime = preciseTime;
                
        timer.schedule(task, preciseTime * 1000);
	}
	
	protected void AddServerNotification(final String text, int preciseTime)
	{
		// A negative delay means the server's target time has already passed, so nothing is
		// scheduled; zero fires immediately.
		if (preciseTime >= 0)
		{
			
			IntLog.d("MC_dev", "StatusBarNotifications: adding new push: " + text + " after: " + preciseTime);		
			
			final Timer timer = new Timer();		
			
			TimerTask task = new TimerTask() {
	        	
	            @Override
	            public void run() {
	            	// isServer=true skips the text-match and game-toggle checks in
	            	// SendNotificationNow.
	            	SendNotificationNow(text, true);	            	
	            	timer.cancel();
	            }
	        };
	        
	        timer.schedule(task, preciseTime * 1000);
		}
	}
	
	protected void SendNotificationNow(String text, boolean isServer)
	{
		if (!isActive)
		{
			IntLog.d("MC_dev", "SendNotification cancelled: not active");
			return;
		}
		if (isEnabled == 1)
		{
			IntLog.d("MC_dev", "SendNotification cancelled: not enabled");
			return;
		}
		// Example: after "A" and then "B" are scheduled, A's timer fires with "A" not equal to "B"
		// and is dropped. The check is skipped when no local text has been recorded yet.
		if (!text.equals(notificationToGoString) && !isServer && !notificationToGoString.equals(""))
		{
			IntLog.d("MC_dev", "SendNotification cancelled: wrong text");
			return;
		}
		
		if (!isNotifGameEnabled && !isServer)
		{
			IntLog.d("MC_dev", "SendNotification cancelled: game disabled");
			return;
		}
				
		try
		{			
			NotificationManager mNotificationManager = (NotificationManager)
		    getSystemService(Context.NOTIFICATION_SERVICE);
	
			CharSequence from = caption;
			CharSequence message = text;
			
			int icon = R.drawable.notif_icon;
			long when = System.currentTimeMillis();
			
			Notification notification = new Notification(icon, from, when);
			
			final CharSequence contentTitle = caption; // expanded message title
			final CharSequence contentText = message; // expanded message text
			
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			// Tapping the notification opens SDLActivity. FLAG_UPDATE_CURRENT with request code 0
			// reuses and updates one PendingIntent.
			notificationIntent.setClass(getApplicationContext(), SDLActivity.class);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
			
			notification.setLatestEventInfo(this, contentTitle, contentText,
			        contentIntent);
			
			notification.defaults |= Notification.DEFAULT_ALL;
			
			// Every notification uses id 0, so a new one replaces the previous one in the status
			// bar.
			mNotificationManager.notify(0, notification);		
			
			try { 			
				SharedPreferences dataStorage;			
				
				// Only the saved entry for this source is cleared, so a restart will not post it
				// again.
				if (!isServer)
				{
					dataStorage = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);	
		    		Editor edit = dataStorage.edit();
		    		
		    		edit.putString("notif_text", "");    	
		    		edit.putLong("notif_time", 0);  
		    		
		    		edit.commit();
		    		IntLog.d("MC_dev", "Saved shared data!");
				}
				else
				{
					dataStorage = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);	
		    		Editor edit = dataStorage.edit();
		    		
		    		edit.putString("server_notifText", "");    		
		    		edit.putLong("server_notifTime", 0);    		
		    		edit.commit();		    		
				}
	    	} catch ( Exception e ) { 
	    		IntLog.d("MC_dev", "Can't save shared data: " + e.toString() + " message: " + e.getMessage());
			}
				
		} catch ( Exception e ) { 
    		IntLog.d("MC_dev", "SendNotification failed: " + e.toString() + " message: " + e.getMessage());
		}
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void checkForServerNotif()
	{
		IntLog.d("MC_dev", "! checking for server");
		
		String guidString = "";
		
		try {    				
			String defGuid;
			SharedPreferences dataStorage;	
			// If the activity singleton is null, the exception is swallowed and no guid parameter
			// is added. A missing key gives a null string, which concatenates as "null".
			dataStorage = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			defGuid = dataStorage.getString("MC_guid", null);		
					
			guidString = "?guid=" + defGuid;
		} catch (Exception e) {
		}
		
		new FileDownloader("http://notifications.example/notif.php" + guidString, "output_buffer", "status_bar");				
	}
	
	public void ByteArrayLoadedInst(byte[] arr, Object eventData)
	{		
		IntLog.d("MC_dev", "!! checking for server result: " + (arr != null ? arr.length : 0));		
		
		if (arr != null)
		{
			// Any non-null reply, even a malformed one, defers the next fetch by 86400 seconds (24
			// hours).
			serverNotificationCheckTime = System.currentTimeMillis()/1000 + 24*60*60;
			
			String txt = new String(arr);
			
			IntLog.d("MC_dev", "Answer string: " + txt);
			
			// The reply should have three ';'-separated fields: an ignored one, target epoch
			// seconds, then the text. For example, "1;5000;Hi" with now at 4400 schedules "Hi" in
			// 600 seconds. Text containing ';' gives more parts and is ignored.
			String[] spl = txt.split(";");
			String notifText = "";
			long notifTime = 0;
			
			if (spl.length == 3)
			{				
				try
				{						
					// A parse failure abandons the reply silently, before anything is saved.
					notifTime = Long.parseLong(spl[1]);
					notifText = spl[2];
					
					SharedPreferences dataStorage;	
					dataStorage = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);	
		    		Editor edit = dataStorage.edit();		    		
		    		edit.putString("server_notifText", notifText);    		
		    		edit.putLong("server_notifTime", notifTime);  
		    		edit.putLong("server_checkTime", System.currentTimeMillis()/1000 + 24*60*60);
		    		
		    		edit.commit();				    
		    		
		    		if (!notifText.equalsIgnoreCase("") && notifTime != 0)
		    			AddServerNotification(notifText, (int)notifTime - (int)(System.currentTimeMillis()/1000));
				}
				catch (Exception e)
				{					
				}
			}			
		}		
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {		
		IntLog.d("MC_dev", "onStartCommand");
    	
    	try { 
			SharedPreferences dataStorage;	
			dataStorage = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);		
    		
    		String text = dataStorage.getString("notif_text", "");  		
    		long time = dataStorage.getLong("notif_time", 0);
    		isNotifGameEnabled = dataStorage.getBoolean("notif_genabled", true);	
    		
    		// A setting made during this run through SetNotificationEnabled takes precedence over
    		// the saved value.
    		if (isEnabled == 0)
    		{
    			isEnabled = dataStorage.getInt("notif_enabled", 0);
    		}
    		
    		// Both values are in milliseconds; for example, a due time 30000 ms ahead becomes
    		// time=30 seconds. Entries already past due are not resent.
    		if (time > System.currentTimeMillis())
    		{		
    			time -= System.currentTimeMillis();
    			time /= 1000;   			
    			
    			IntLog.d("MC_dev", "Exists shared data, delta: " + time);
    			
    			SendNotification(text, (int)time);   			
    		}
    		else
    		{
    			IntLog.d("MC_dev", "No shared data exists: " + text + " / " + time);
    		}
    		
    		isNotifGameEnabled = dataStorage.getBoolean("notif_genabled", true);
    		
    		IntLog.d("MC_dev", "StatusBarNotifications: Loaded game setting: " + isNotifGameEnabled);

    		if (SDLMain.mainInit)
    			SDLMain.mcSetNotificationsEnabled(isNotifGameEnabled ? 1 : 0);
    		
    	} catch ( Exception e ) { 
    		IntLog.d("MC_dev", "Exception while loading shared data: " + e.toString());
		}
    	
    	// If the saved entry was rescheduled above, SendNotification already cleared this slot, so
    	// the saved entry wins over the pending one.
    	if (pendingNotification != "" && pendingNotificationTime != 0)
    	{
    		IntLog.d("MC_dev", "Pending notification exists, sending it");
    		SendNotification(pendingNotification, pendingNotificationTime);
    	}
    		
    	try {
    		SharedPreferences dataStorage;	
	    	dataStorage = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
	    	serverNotificationCheckTime = dataStorage.getLong("server_checkTime", 0);
	    	serverNotificationText = dataStorage.getString("server_notifText", "");
	    	serverNotificationTime = dataStorage.getLong("server_notifTime", 0);	    	
	    	
	    	boolean needCheck = false;
	    	
	    	if (!needCheck)
	    	{
		    	// The cached server notification is rescheduled until the check time passes; after
		    	// that, a new fetch is made.
		    	if (serverNotificationCheckTime >= System.currentTimeMillis()/1000)
		    	{
		    		String text = serverNotificationText;
		    		
		    		if (!text.equals("") && serverNotificationTime != 0)
		    		AddServerNotification(text, (int)serverNotificationTime - (int)(System.currentTimeMillis()/1000));
		    	}
		    	else
		    	{
		    		//check
		    		checkForServerNotif();
		    	}
	    	}
	    	else
	    	{
	    		//check
	    		checkForServerNotif();
	    	}
	    } catch ( Exception e ) { 
	    	IntLog.d("MC_dev", e.toString());
		}
				
		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// rescheduling again.
		return START_STICKY;
    }
}
