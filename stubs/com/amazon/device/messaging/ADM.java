// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM; the service is not
// reachable here). The registration id it hands out is made on the device and kept in the app's
// preferences.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final SharedPreferences prefs;

    public ADM(Context context) {
        prefs = context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString("regId", null);
    }

    public void startRegister() {
        if (getRegistrationId() == null) {
            prefs.edit().putString("regId", UUID.randomUUID().toString()).commit();
        }
    }

    public void startUnregister() {
        prefs.edit().remove("regId").commit();
    }
}
