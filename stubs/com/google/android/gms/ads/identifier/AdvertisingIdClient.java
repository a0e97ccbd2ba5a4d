// Stand-in for Google Play services' AdvertisingIdClient (the advertising service is not here):
// the device's advertising id, made once and kept in the app's preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads", Context.MODE_PRIVATE);
        if (!prefs.contains("adid")) {
            prefs.edit().putString("adid", UUID.randomUUID().toString()).commit();
        }
        return new Info(prefs.getString("adid", null));
    }
}
