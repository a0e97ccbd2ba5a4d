/*
 * Turns an incoming push Intent into a status-bar notification, ignoring any message that lacks
 * text or does not come from the expected sender. onMessageHandler picks the text and title, then
 * copies selected extras into a service Intent for FzService that the notification launches when
 * tapped. Two helpers turn the optional image and sound URIs into a large-icon Bitmap and a sound
 * Uri, returning null on any failure. A legacy Notification is built below Honeycomb and
 * Notification.Builder above it. Every call posts under the same id, 1, so a new push replaces the
 * notification currently shown.
 */
package com.elravo.fzmobile.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import com.elravo.fzmobile.R;
import com.elravo.fzmobile.service.FzService;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {

    private PushMessager() {
        throw new UnsupportedOperationException();
    }

    private static final Logger logger = Logger.getLogger("GCMIntentService");

    /**
     * Only "assets" and "res" schemes are handled; any other scheme, or any failure while loading,
     * yields null and the notification goes out without a large icon.
     */
    private static Bitmap loadLargeIcon(Context context, String imguri) {
        Bitmap bmap = null;
        Uri u = Uri.parse(imguri);
        if ("assets".equalsIgnoreCase(u.getScheme())) {
            try (InputStream istr = context.getAssets().open(u.getPath().replaceFirst("^/", ""))) {
                bmap = BitmapFactory.decodeStream(istr);
            } catch (Exception ex) {
                logger.log(Level.WARNING,  "Can't load image from assets for push", ex);
            }
        } else if ("res".equalsIgnoreCase(u.getScheme())) {
            try {
                List<String> segments = u.getPathSegments();
                String name = segments.get(1);
                String type = segments.get(0);
                int resource = context.getResources().getIdentifier(name, type, context.getApplicationContext().getPackageName());
                bmap = BitmapFactory.decodeResource(context.getResources(), resource);
            } catch (Exception ex) {
                logger.log(Level.WARNING,  "Can't load image from resources for push", ex);
            }
        }
        return bmap;
    }

    private static Uri handleSoundUri(Context context, String sounduri) {
        Uri btSound = null;
        Uri u = Uri.parse(sounduri);

        if ("res".equalsIgnoreCase(u.getScheme())) {

            try {
                List<String> segments = u.getPathSegments();
                String name = segments.get(1);
                String type = segments.get(0);
                int resource = context.getResources().getIdentifier(name,
                        type, context.getApplicationContext().getPackageName());
                // throws if the resource does not exist
                context.getResources().getResourceName(resource);
                btSound = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + type + "/" + name);
            } catch (Exception ex) {
                logger.log(Level.WARNING,  "Can't load sound from resources for push", ex);
            }
        }
        return btSound;


    }

    @SuppressLint("NewApi")
    public static void onMessageHandler(Context context, Intent intent) {
        if (intent.hasExtra("fzmessage"))
            System.out.println(intent.getStringExtra("fzmessage"));

        // Processing continues only when at least one text extra is present and the "sender" extra
        // equals the expected literal; anything else is dropped without a notification.
        if ((!intent.hasExtra("fzmessage") && !intent.hasExtra("alert"))
            || !intent.hasExtra("sender")
            || !"funzay".equals(intent.getStringExtra("sender")))
          return;

        String message = "";

        // The application label is the default title and is replaced below when the push carries a
        // "title" extra.
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        // When both extras are present, "fzmessage" takes priority over "alert".
        if (intent.hasExtra("fzmessage"))
        {
            message = intent.getStringExtra("fzmessage");
        }
        else if (intent.hasExtra("alert"))
        {
            message = intent.getStringExtra("alert");
        }

        logger.log(Level.INFO, "Got GCM message " + message);

        Intent fzIntent = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH")
                .setClass(context.getApplicationContext(), FzService.class);
        if (intent.hasExtra("_PK"))
            fzIntent.putExtra("_PK", intent.getStringExtra("_PK"));
        if (intent.hasExtra("url"))
            fzIntent.putExtra("url", intent.getStringExtra("url"));
        if (intent.hasExtra("package_name"))
            fzIntent.putExtra("package_name", intent.getStringExtra("package_name"));

        if (intent.hasExtra("title"))
            appName = intent.getStringExtra("title");

        // Each extra is also copied under a "cr_" prefix, e.g. "url" becomes "cr_url", so the
        // service receives the whole payload as strings alongside the three named extras.
        for (String key : intent.getExtras().keySet()) {
            fzIntent.putExtra("cr_" + key, intent.getStringExtra(key));
        }

        // The request code changes every millisecond, so each push gets its own PendingIntent
        // rather than matching an earlier one whose extras are stale; a clock of 2147483650 ms
        // gives code 3.
        PendingIntent contentIntent = PendingIntent.getService(context,
                (int)(System.currentTimeMillis() % Integer.MAX_VALUE), fzIntent, 0);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap bitmap = null;
        if (intent.hasExtra("img_uri"))
            bitmap = loadLargeIcon(context, intent.getStringExtra("img_uri"));

        Uri btSound = null;
        if (intent.hasExtra("sound_uri"))
            btSound = handleSoundUri(context, intent.getStringExtra("sound_uri"));

        // Below Honeycomb the deprecated Notification constructor and setLatestEventInfo are used,
        // and the method returns before reaching the Builder path.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            Notification notification = new Notification(R.drawable.notif_icon,
                    message, System.currentTimeMillis() + 1000);
            // Without the vibrate permission granted, vibration is left out of the defaults.
            if (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
                notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            } else {
                // vibrate permission not granted
                notification.defaults = Notification.DEFAULT_LIGHTS;
            }
            notification.setLatestEventInfo(context, appName, message, contentIntent);
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            notification.sound = btSound == null ? Settings.System.DEFAULT_NOTIFICATION_URI : btSound;
            notificationManager.notify(1, notification);
            return;
        }

        Notification.Builder notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentText(message);

        if (bitmap != null)
            notification.setLargeIcon(bitmap);

        notification.setContentTitle(appName);
        if (context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
            notification.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            // vibrate permission not granted
            notification.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        notification.setSound(btSound == null ? Settings.System.DEFAULT_NOTIFICATION_URI : btSound);
        notification.setContentIntent(contentIntent);
        notification.setAutoCancel(true);
        // Notification.build() exists only from Jelly Bean on, so older versions use
        // getNotification().
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            notificationManager.notify(1, notification.getNotification());
        }
        else {
            notificationManager.notify(1, notification.build());
        }
    }
}
