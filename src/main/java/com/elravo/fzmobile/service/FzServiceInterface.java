/*
 * Declares FzService's binder operations. Stub attaches itself under a descriptor. asInterface
 * returns only that local object: it gives null for a null binder or for one with no local
 * FzServiceInterface, such as a proxy to another process.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface of FzService. The service runs in the app's own process, so a client gets
 * the service's Stub itself back from asInterface.
 */
public interface FzServiceInterface extends IInterface {
	void addListener(FzServiceListener l) throws RemoteException;

	List<String> getCookies() throws RemoteException;

	String getHost() throws RemoteException;

	boolean isAlive() throws RemoteException;

	boolean isLoggedIn() throws RemoteException;

	boolean isPaused() throws RemoteException;

	void onPause() throws RemoteException;

	void onResume() throws RemoteException;

	void removeListener(FzServiceListener l) throws RemoteException;

	void resetCookies() throws RemoteException;

	abstract class Stub extends Binder implements FzServiceInterface {
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";

		public Stub() {
			// attachInterface lets queryLocalInterface find this object by DESCRIPTOR.
			attachInterface(this, DESCRIPTOR);
		}

		public static FzServiceInterface asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof FzServiceInterface ? (FzServiceInterface) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
