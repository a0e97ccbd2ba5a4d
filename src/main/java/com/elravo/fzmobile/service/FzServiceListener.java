/*
 * Callbacks from FzService to registered clients about init, errors by code and push token
 * updates. A client extends Stub, which attaches itself under the listener descriptor and is its
 * own binder.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What FzService tells the clients that added themselves through FzServiceInterface.addListener.
 */
public interface FzServiceListener extends IInterface {
	void onInit() throws RemoteException;

	void onError(int errorCode) throws RemoteException;

	void onPushTokenUpdated() throws RemoteException;

	abstract class Stub extends Binder implements FzServiceListener {
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
