/*
 * Chooses between ADM and GCMRegistrar for push registration and routes every later registration
 * call to the chosen one. checkManifest must run first: it checks the package for the ADM receive
 * permission and for receivers guarded by the ADM SEND permission that handle the REGISTRATION and
 * RECEIVE actions. If every check passes it selects ADM and starts registration at once. Otherwise
 * it falls back to GCMRegistrar.checkManifest, or to no push at all if that throws. The choice is
 * held in the static pushState, and until checkManifest runs, every other method returns "" or
 * false or does nothing.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.ApiWrapper;

/**
 * Push registration through ADM or GCM, depending on what the manifest supports.
 */
public class PushRegistrar {
    private static final String TAG = "PushRegistrar";

    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;

    /**
     * Starts as STATE_NONE and is written only by checkManifest; all other methods branch on it.
     */
    private static int pushState = STATE_NONE;

    private PushRegistrar() {
        throw new UnsupportedOperationException();
    }

    /**
     * Only the GCM choice has a device check; under ADM or none this does nothing.
     */
    public static void checkDevice(Context context) {
        if (pushState == STATE_GCM) {
            GCMRegistrar.checkDevice(context);
        }
    }

    public static void checkManifest(Context context) {
        ArrayList<String> errorMessages = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.RECEIVE_ADM_MESSAGE";

        try {
            // getPermissionInfo throws NameNotFoundException when the package does not declare the
            // permission, and that failure is recorded as an error.
            packageManager.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            errorMessages.add("IllegalStateException(Application does not define permission " + permission);
        }

        ActivityInfo[] receivers = null;
        try {
            final PackageInfo packageInfo = ApiWrapper.getPackageInfo(packageManager, packageName, PackageManager.GET_RECEIVERS);
            receivers = packageInfo.receivers;
        } catch (PackageManager.NameNotFoundException e) {
            errorMessages.add("IllegalStateException(Could not get receivers for package " + packageName + ")");
        }

        if ((receivers == null) || (receivers.length == 0)) {
            errorMessages.add("IllegalStateException(No receiver for package " + packageName + ")");
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "number of receivers for " + packageName + ": " + receivers.length);
            }

            // Holds the class names of receivers that require the ADM SEND permission; both action
            // checks below compare against this set.
            Set<String> valid = new HashSet<String>();

            for (ActivityInfo info : receivers) {
                if ("com.amazon.device.messaging.permission.SEND".equals(info.permission)) {
                    valid.add(info.name);
                }
            }

            if (valid.isEmpty()) {
                errorMessages.add("IllegalStateException(No receiver allowed to receive com.amazon.device.messaging.permission.SEND)");
            }

            checkReceiver(context, valid, "com.amazon.device.messaging.intent.REGISTRATION", errorMessages);
            checkReceiver(context, valid, "com.amazon.device.messaging.intent.RECEIVE", errorMessages);
        }

        // Any recorded error rules out ADM, however minor; an empty list selects ADM and starts
        // registration immediately.
        if (errorMessages.isEmpty()) {
            pushState = STATE_ADM;
            // The single empty sender id has no effect, because register's ADM branch ignores
            // sender ids.
            PushRegistrar.register(context, new String[] { "" });
        } else {
            try {
                GCMRegistrar.checkManifest(context);
                pushState = STATE_GCM;
            } catch (Exception e) {
                e.printStackTrace();
                pushState = STATE_NONE;
            }
        }

        // The collected ADM errors are logged only when the GCM fallback also failed; a working
        // GCM setup keeps them silent.
        if (!errorMessages.isEmpty() && pushState != STATE_GCM) {
            for (int i = 0; i < errorMessages.size(); ++i){
                Log.e(TAG, errorMessages.get(i));
            }
        }
    }

    /**
     * Adds an error when no receiver in this package handles the action, and one error for each
     * receiver that handles it but is not in the validReceivers set.
     */
    private static void checkReceiver(Context context, Set<String> validReceivers,
            String action, ArrayList<String> errorMessages) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        // Restricting the intent to this package keeps receivers from other installed apps out of
        // the query.
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            errorMessages.add("IllegalStateException(No receivers for action " + action);
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG,
                    "Found " + receivers.size() + " receivers for action "
                            + action);
        }
        for (ResolveInfo info : receivers) {
            String receiverName = info.activityInfo.name;
            if (!validReceivers.contains(receiverName)) {
                errorMessages
                        .add("IllegalStateException(Receiver "
                                + receiverName
                                + " is not set with permission com.amazon.device.messaging.permission.SEND");
            }
        }
    }

    public static String getRegistrationId(Context context) {
        return pushState == STATE_ADM
                ? new ADM(context).getRegistrationId()
                : pushState == STATE_GCM
                ? GCMRegistrar.getRegistrationId(context)
                : "";
    }

    /**
     * Under ADM, registration is taken to exist when the ADM registration id is non-null and
     * non-empty.
     */
    public static boolean isRegistered(Context context) {
        if (pushState == STATE_ADM) {
            ADM adm = new ADM(context);
            return (adm.getRegistrationId() != null)
                    && (!adm.getRegistrationId().equals(""));
        } else if (pushState == STATE_GCM) {
            return GCMRegistrar.isRegistered(context);
        }
        return false;
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Under ADM the server flag is a stored property, read as true only when it holds "true"
        // (ignoring case); a missing value defaults to "false".
        return pushState == STATE_ADM
                ? Boolean.parseBoolean(IoHelper.getProperty(context,
                        "AmazonRegistrationState", "false"))
                : pushState == STATE_GCM
                ? GCMRegistrar.isRegisteredOnServer(context)
                : false;
    }

    public static void register(Context context, String... senderIds) {
        if (pushState == STATE_ADM) {
            new ADM(context).startRegister();
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.register(context, senderIds);
        }
    }

    /**
     * Under ADM this writes the "AmazonRegistrationState" property that isRegisteredOnServer
     * reads; under STATE_NONE nothing is stored.
     */
    public static void setRegisteredOnServer(Context context,
            boolean registered) {
        if (pushState == STATE_ADM) {
            IoHelper.setProperty(context, "AmazonRegistrationState",
                    Boolean.toString(registered));
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.setRegisteredOnServer(context, registered);
        }
    }

    public static void unregister(Context context) {
        if (pushState == STATE_ADM) {
            new ADM(context).startUnregister();
        } else if (pushState == STATE_GCM) {
            GCMRegistrar.unregister(context);
        }
    }
}
