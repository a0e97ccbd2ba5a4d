/*
 * Android service through which apps share the identifier stored for a host. For the get action,
 * onBind returns a binder that reads the value stored for the host extra from this app's
 * preferences once, when it is created. Each transaction then echoes the caller's token followed
 * by that value. Any other action gets a plain Binder.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.elravo.fzmobile.helpers.SystemHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_service extends Service {
	
	public static final String FZUDID_PERMISSION="com.elravo.fzmobile.permission.GETFZUDID";
	
	public static final String FZUDID_GET_ACTION="com.elravo.fzmobile.GETFZUDID";
	
	public static final String FZUDID_HOST_KEY="fzudid_host";
	/**
	 * Throws FzNotReadyException until the manager has finished initializing.
	 */
	public static final String getUDID()throws Exception
	{
		return FzUDID_manager.getFzUDID();
	}
	
	public static final String getUDIDOnReady()
	{
		return SystemHelper.getFzUDID();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if(FZUDID_GET_ACTION.equals(intent.getAction()))
			return new FzBinder(this,intent);
		else
			return new Binder();
	}
	
	private static class FzBinder extends Binder {

		private String mFzUDID;
		
		public FzBinder(Context context,Intent intent)
		{
			super();
			SharedPreferences prefs=context.getSharedPreferences(FzUDID_manager.PREFS_NAME, Context.MODE_PRIVATE);
			mFzUDID=prefs.getString(FzUDID_manager.getKeyForHost(intent.getStringExtra(FZUDID_HOST_KEY)), null);
			Logger.getLogger("FzUDID_manager").log(Level.FINE,"Loading fzudid from "+context.getPackageName()+" store "+mFzUDID);
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) {
			// Echoing the token first lets the caller match this reply to its own request; the
			// code and flags are not checked.
			int token=data.readInt();
			reply.writeInt(token);
			reply.writeString(mFzUDID);
			return true;
		}
	}
}
