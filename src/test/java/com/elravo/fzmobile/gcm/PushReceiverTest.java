/*
 * Drives the push path under Robolectric. A GCM RECEIVE broadcast carrying sender, message, push
 * id and url goes to the app, the main looper is idled so the receiver runs, and notification id 1
 * is read back. The tests check the notification's text and that its tap intent targets FzService
 * with the LAUNCH action. They also check that starting the service with that intent opens the url
 * and stores the push id under pushesConfirm, that vibration follows the VIBRATE permission, and
 * that another sender posts nothing.
 */
package com.elravo.fzmobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * Returns the notification posted under id 1, or null when none was posted; every call sends
     * the same extras and differs only in sender.
     */
    static Notification push(String sender) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("sender", sender).putExtra("fzmessage", "Your castle awaits")
                .putExtra("_PK", "p17").putExtra("url", "http://offer.publisher.example/page"));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // notification manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void funzayPushPostsNotificationWhoseTapOpensItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = push("funzay");
        assertEquals("Your castle awaits", shadowOf(notification).getContentText());

        // getSavedIntent gives the intent the PendingIntent was built from, so the tap can be
        // replayed without a user.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.elravo.fzmobile.c2dm.intent.LAUNCH", tap.getAction());
        assertEquals(FzService.class.getName(), tap.getComponent().getClassName());
        // Opens the push's url; the push id waits for its confirmation to the push server.
        Robolectric.buildService(FzService.class, tap).create().startCommand(0, 1);
        assertEquals("http://offer.publisher.example/page", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("p17", IoHelper.getProperty(app, "pushesConfirm", ""));
    }

    @Test
    public void vibratesOnlyWithTheVibratePermissionGranted() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionInfo vibrate = new PermissionInfo();
        vibrate.name = "android.permission.VIBRATE";
        shadowOf(app.getPackageManager()).addPermissionInfo(vibrate);
        shadowOf(app).denyPermissions(vibrate.name);
        // Masking defaults with DEFAULT_VIBRATE isolates that bit: 0 while denied, DEFAULT_VIBRATE
        // once granted; the second push reuses id 1, so getNotification reads the newer one.
        assertEquals(0, push("funzay").defaults & Notification.DEFAULT_VIBRATE);
        shadowOf(app).grantPermissions(vibrate.name);
        assertEquals(Notification.DEFAULT_VIBRATE, push("funzay").defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void otherSenderPostsNothing() {
        // push returns null here because no notification with id 1 is posted for a sender other
        // than "funzay".
        assertNull(push("someone"));
    }
}
