/*
 * Forwards only broadcasts with the C2DM RECEIVE action to PushMessager.onMessageHandler; any
 * other intent is ignored.
 */
package com.elravo.fzmobile.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands an incoming GCM message to PushMessager.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant comes first, so a null action just fails the test.
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			PushMessager.onMessageHandler(context, intent);
		}
	}
}
