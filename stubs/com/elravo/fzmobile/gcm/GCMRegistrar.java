// Stand-in for the GCM client library (Google Cloud Messaging registration; the service is not
// reachable here). The registration id it hands out is made on the device and kept in the app's
// preferences, with the flag telling whether the game server has it.
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API level 8");
        }
    }

    public static void checkManifest(Context context) {
        String permission = "com.google.android.c2dm.permission.RECEIVE";
        String[] used = null;
        try {
            used = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (used == null || !Arrays.asList(used).contains(permission)) {
            throw new IllegalStateException("Application does not use permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        if (!isRegistered(context)) {
            prefs(context).edit().putString("regId", UUID.randomUUID().toString()).commit();
        }
    }

    public static void unregister(Context context) {
        prefs(context).edit().clear().commit();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }
}
