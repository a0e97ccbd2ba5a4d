/*
 * Obtains an identifier string for a host and keeps it in private shared preferences under a key
 * derived from that host. sync first reads the stored value; if none is found, it binds one at a
 * time to the installed services that answer the get action, counts their replies, and stores the
 * most frequent one. Static fields hold the identifier and an initialized flag guarded by a shared
 * mutex. The finishing paths set the flag and notify, which releases waitForData; getFzUDID and
 * setNewFzUDID throw until then.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_manager implements ServiceConnection {
	
	/**
	 * Lock and condition for mInitialized: every write to the flag is made while holding it, and
	 * each write of true is followed by notifyAll to wake waitForData.
	 */
	private static final Object mutex=new Object();

	public static final String PREFS_NAME="funzay_prefs";
	
	public static final String PREF_KEY="fzudid";
	
	public static boolean sharingEnabled=true;
	
	private final Logger logger=Logger.getLogger("FzUDID Manager");
	
	private final Context mContext;
	
	private final Random mRandom;
	
	/**
	 * Counts how many services returned each identifier; it is filled in onServiceConnected and
	 * read once the service list is used up.
	 */
	private Map<String, Integer> mReceivedFzUDIDs;
	/**
	 * Shared by all instances, so the latest sync or setNewFzUDID overwrites it; it can still be
	 * null after initialization when nothing was found.
	 */
	private static String FzUDID=null;
	
	private static boolean mInitialized=false;
	
	private String mHost;
	/**
	 * Services still to ask; startService removes the head before binding, so each one is asked at
	 * most once per sync.
	 */
	private List<ResolveInfo> mMatchingIntents;
	/**
	 * Set when one of the services tried belongs to this package; if the list runs out with it
	 * still false, IllegalStateException is thrown.
	 */
	private boolean serviceChecked;
	
	public static String getKeyForHost(String host)
	{
		// Example: host "12345" gives key "fzudid:12345"; the service reads with this same method,
		// so both sides must build the key this way.
		return "fzudid:"+host;
	}
	
	public static String hostForURI(URI uri)
	{
		// The host string is the decimal String.hashCode of the full URI text, so it can carry a
		// leading minus sign.
		return Integer.toString(uri.toString().hashCode());
	}
	
	/**
	 * Clearing the flag makes waiters block until this instance's lookup finishes.
	 */
	private FzUDID_manager(Context context, String host)
	{
		this.mContext=context;
		this.mRandom=new Random();
		this.mReceivedFzUDIDs=new HashMap<String, Integer>();
		this.mHost=host;
		synchronized (mutex) {
			mInitialized=false;
		}
	}
	
	/**
	 * Throws until a sync path has set the flag, then returns whatever identifier that path left,
	 * possibly null.
	 */
	public static String getFzUDID()throws FzNotReadyException
	{
		if(!mInitialized)
			throw new FzNotReadyException("FzUDID didn't initialized");
		return FzUDID;
	}
	
	/**
	 * The permission declaration is checked first; when it is missing, sharing is disabled and
	 * waiters are released without reading storage or asking any service.
	 */
	public static void sync(Context context,String host)
	{
		try
		{
			context.getPackageManager().getPermissionInfo(FzUDID_service.FZUDID_PERMISSION, PackageManager.GET_PERMISSIONS);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Logger.getLogger("FzUDID Manager").log(Level.SEVERE, "Application does not define permission "+FzUDID_service.FZUDID_PERMISSION);
			sharingEnabled=false;
			synchronized (mutex) {
				mInitialized=true;
				mutex.notifyAll();
			}
			return;
		}
		FzUDID_manager udid_manager=new FzUDID_manager(context, host);
		SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A value found in storage skips the service search entirely.
		FzUDID=prefs.getString(getKeyForHost(host), null);
		if(FzUDID==null)
		{
			udid_manager.mMatchingIntents=context.getPackageManager().queryIntentServices(new Intent(FzUDID_service.FZUDID_GET_ACTION),0);
			udid_manager.logger.log(Level.FINE,udid_manager.mMatchingIntents.size()+" services matches FzUDID");
			if(udid_manager.mMatchingIntents!=null)
			{
				udid_manager.serviceChecked=false;
				// Binding is asynchronous, so sync can return before the flag is set; callers wait
				// with waitForData before calling getFzUDID.
				udid_manager.startService();
			}
			else
				onServiceNotRegistered();
		}
		else
		{
			udid_manager.logger.log(Level.FINE, "FzUDID found in local storage: "+FzUDID);
			synchronized (mutex) 
			{
				mInitialized=true;
				mutex.notifyAll();
			}
		}
	}
	
	public static void sync(Context context,URI uri)
	{
		sync(context,hostForURI(uri));
	}
	
	public static boolean isInitialized()
	{
		return mInitialized;
	}
	
	/**
	 * Blocks until the flag is true. The flag is checked again under the lock before wait, so a
	 * notifyAll issued between the outer check and the wait is not missed. Interrupts are
	 * swallowed, so the loop keeps waiting.
	 */
	public static void waitForData()
	{
		while(!isInitialized())
		{
			synchronized (mutex) 
			{
				if(!isInitialized())
				{
					try 
					{
						mutex.wait();
					} catch (InterruptedException e) 
					{
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the identifier and stores it under the key for hostURI; it requires the initial
	 * lookup to have finished first.
	 */
	public static void setNewFzUDID(Context context,String newFzUDID,URI hostURI)throws FzNotReadyException
	{
		if(!isInitialized())
			throw new FzNotReadyException("You can store new fzUDID only after trying to find it in local storage");
		FzUDID=newFzUDID;
		storeFzUDID(context, hostForURI(hostURI));
	}
	
	/**
	 * Throws unconditionally; it is reached when no service from this package was among those
	 * tried.
	 */
	public static void onServiceNotRegistered()
	{
		throw new IllegalStateException("Service "+FzUDID_service.class.getCanonicalName()+" not registered in manifest");
	}
	
	/**
	 * Takes and removes the first remaining service, marks serviceChecked if that service is this
	 * package's own, and binds to it. A bind that fails or throws moves straight to the next entry
	 * through recursion. onServiceConnected calls back here after each answer. Once the list is
	 * empty, the most frequent answer is stored and waiters are released.
	 */
	private void startService()
	{
		final ServiceInfo serviceInfo;
		if(!mMatchingIntents.isEmpty())
		{
			ResolveInfo resolveInfo=mMatchingIntents.get(0);
			mMatchingIntents.remove(resolveInfo);
			logger.log(Level.FINE,"Trying service "+resolveInfo.loadLabel(mContext.getPackageManager()));
			if(mContext.getPackageName().equals(resolveInfo.serviceInfo.packageName))
					serviceChecked=true;
			serviceInfo=resolveInfo.serviceInfo;
			Intent intent=new Intent();
			intent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
			intent.setAction(FzUDID_service.FZUDID_GET_ACTION);
			intent.putExtra(FzUDID_service.FZUDID_HOST_KEY, mHost);
			try
			{
				if(!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
					startService();
			}
			catch(Exception e)
			{
				startService();
			}
		}
		else
		{
			if(!serviceChecked)
				onServiceNotRegistered();
			// Example: replies A, A, B from three services give counts A=2 and B=1, so A is
			// stored.
			takeMostFrequentFzUDID();
			if(FzUDID==null)
			{
				logger.log(Level.FINE,"FzUDID not found locally");
			}
			else
			{
				storeFzUDID(mContext,mHost);
			}
			synchronized (mutex) {
				mInitialized=true;
				mutex.notifyAll();
			}
		}
	}

	/**
	 * Sends a random token and accepts the reply only when its first int echoes that token, then
	 * reads the identifier and adds one to its count; a null identifier is not counted. The
	 * binding is released and the next service is tried even after a RemoteException.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Parcel requestParcel=Parcel.obtain();
		Parcel replyParcel=Parcel.obtain();
		try
		{
			int token=mRandom.nextInt();
			requestParcel.writeInt(token);
		
			service.transact(IBinder.FIRST_CALL_TRANSACTION, requestParcel, replyParcel, 0);
			// Rewinds the request so its token can be read back and compared with the first int of
			// the reply.
			requestParcel.setDataPosition(0);
			if(requestParcel.readInt()==replyParcel.readInt())
			{
				String fzudid=replyParcel.readString();
				if(fzudid!=null)
				{
					logger.log(Level.FINE, "Received fzudid: "+fzudid);
					if(mReceivedFzUDIDs.containsKey(fzudid))
						mReceivedFzUDIDs.put(fzudid, mReceivedFzUDIDs.get(fzudid)+1);
					else
						mReceivedFzUDIDs.put(fzudid, 1);
				}
			}
		}
		catch(RemoteException e)
		{
			logger.log(Level.FINE,"Error occured on getting fzudid from service",e);
		}
		finally
		{
			requestParcel.recycle();
			replyParcel.recycle();
		}
		mContext.unbindService(this);
		startService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	/**
	 * Writes the current static identifier under the host's key; commit writes to storage
	 * synchronously before returning.
	 */
	private static void storeFzUDID(Context context,String host)
	{
		Logger.getLogger("FzUDID Manager").log(Level.INFO, "Loading fzudid saving to store");
		SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString(getKeyForHost(host), FzUDID);
		editor.commit();
	}
	
	/**
	 * Sorting the keys with a comparator that puts larger counts first makes firstKey the most
	 * frequent identifier; FzUDID is left unchanged when no replies arrived.
	 */
	private void takeMostFrequentFzUDID()
	{
		if(!mReceivedFzUDIDs.isEmpty())
		{
			ValueComparator vc=new ValueComparator();
			TreeMap<Object,Integer> sortedMap=new TreeMap<Object, Integer>(vc);
			sortedMap.putAll(mReceivedFzUDIDs);
			FzUDID=(String)sortedMap.firstKey();
		}
	}

	/**
	 * Orders identifiers by descending count in mReceivedFzUDIDs: the identifier with the smaller
	 * count sorts after the other.
	 */
	private class ValueComparator implements Comparator<Object> 
	{
		@Override
	    public int compare(Object arg0, Object arg1) 
		{
	        return mReceivedFzUDIDs.get(arg0)<mReceivedFzUDIDs.get(arg1)?1:mReceivedFzUDIDs.get(arg0)==mReceivedFzUDIDs.get(arg1)?0:-1;
	    }
	}
}
