/*
 * Runs FzService and its helpers under Robolectric against a local TestServer. An ictest file
 * written into a directory turns on the SDK's test setting with HOST. The service is built with
 * Settings from Provider, and the tests talk to it through the FzServiceInterface binder. Covered
 * are the signed /v2/init login and storing of the returned fzudid, login failure on a server
 * error, web view cookies kept across service runs, ignoring the test file outside the app's
 * files, a start with no intent, the pause and resume handshake with the worker thread, and ending
 * FzUDID_manager's wait when sync cannot ask other apps.
 */
package com.elravo.fzmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.RemoteException;
import android.webkit.CookieManager;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.kingdom.TestServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzServiceTest {
    static final URI HOST = URI.create("http://testmobile.portal.example");

    /** The game's values as the service gets them. */
    static class Provider implements GameValuesProvider {
        public String getConsumerKey() { return "key"; }
        public String getConsumerSecret() { return "secret"; }
        public String getCustomGcmSenderID() { return null; }
        public String getGameVersion() { return "1.0"; }
        public URI getHost() { return URI.create("https://mobile.portal.example"); }
        public String getPlayerLevel() { return "12"; }
        public boolean isDebugMode() { return false; }
        public boolean isGcmEnabled() { return true; }
    }

    /** The SDK's own test setting (the "ictest" file in the app's files) points the service at this machine. */
    public static ServiceController<FzService> start() throws Exception {
        return create(RuntimeEnvironment.getApplication().getFilesDir()).startCommand(0, 1);
    }

    /** Writes the test setting into dir and creates the service with the game's settings. */
    static ServiceController<FzService> create(File dir) throws Exception {
        Files.write(new File(dir, "ictest").toPath(),
                ("{\"enabled\":true,\"host\":\"" + HOST + "\"}").getBytes());
        // Settings travel in the KEY_SETTINGS extra; the restart test builds the service with no
        // intent at all to cover the case without it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FzService.class)
                .putExtra("KEY_SETTINGS", new Settings(new Provider()));
        // Only create runs here; start, or the caller, decides when startCommand begins the
        // service's work.
        return Robolectric.buildService(FzService.class, intent).create();
    }

    @Test
    public void loginLoopSendsSignedInitAndKeepsNewFzudid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored in-game player id is expected back in the init request as supportId.
        IoHelper.setProperty(context, "inGamePlayerId", "guid-42");
        // The server answers with this body, handing the service a new fzudid to store.
        try (TestServer server = new TestServer("{\"fzudid\":\"fz-777\"}")) {
            ServiceController<FzService> service = start();
            // onBind(null) returns the service's binder directly, and asInterface wraps it for
            // in-process calls.
            FzServiceInterface binder = FzServiceInterface.Stub.asInterface(service.get().onBind(null));
            // Login runs off the test thread; polling every 10 ms for up to 500 rounds gives it
            // about five seconds.
            for (int i = 0; i < 500 && !binder.isLoggedIn(); i++) Thread.sleep(10);
            assertTrue(binder.isLoggedIn());
            service.destroy();

            // Each recorded request reads as method, host and path with query, as the startsWith
            // check shows.
            String request = server.requests.get(0);
            assertTrue(request, request.startsWith("GET testmobile.portal.example/v2/init?deviceModel="));
            assertTrue(request, request.contains("&supportId=guid-42&os=android&"));
            assertTrue(request, request.contains("&consumerKey=key&gameVersion=1.0&playerLevel=12&sig="));
            List<KeyValuePair> signed = new ArrayList<KeyValuePair>();
            String sig = null;
            // Rebuilds the signed pairs from the query in their sent order, leaving out sig and
            // URL-decoding each value, so getHash with the consumer secret must reproduce the sent
            // signature.
            for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
                // The limit 2 keeps any '=' inside a value as part of that value.
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("sig")) sig = kv[1];
                else signed.add(new KeyValuePair(kv[0], URLDecoder.decode(kv[1], "UTF-8")));
            }
            assertEquals(new Signer().getHash(signed, "secret"), sig);
        }
        // The new fzudid is kept in FzUDID_manager's preferences under the key derived from HOST's
        // host, not Provider's host.
        assertEquals("fz-777", context.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0)
                .getString(FzUDID_manager.getKeyForHost(FzUDID_manager.hostForURI(HOST)), null));
    }

    @Test(expected = LoginFailedException.class)
    public void serverErrorFailsLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Syncing first leaves FzUDID_manager initialized, as the last test shows sync does,
        // before login is called directly without a service.
        FzUDID_manager.sync(context, HOST);
        try (TestServer server = new TestServer("")) {
            // A 500 status with an empty body must end login in LoginFailedException, the test's
            // expected exception.
            server.status = 500;
            new LoginManager(context, new Provider()).login(HOST);
        }
    }

    @Test
    public void keepsWebViewCookiesAndListsThemForClients() throws Exception {
        CookieManager.getInstance().setCookie(HOST.getHost(), "session=abc");
        start().destroy();
        // The web view's cookies are wiped before the second run, so the cookie listed below must
        // come from the service's own stored copy.
        CookieManager.getInstance().removeAllCookie();
        ServiceController<FzService> service = start();
        FzServiceInterface binder = FzServiceInterface.Stub.asInterface(service.get().onBind(null));
        service.destroy();
        // The binder still answers after destroy in this in-process test; the listed form carries
        // the httponly flag.
        assertEquals("[session=abc;   httponly]", binder.getCookies().toString());
        // resetCookies empties the service's stored list, which getCookies then shows with size 0.
        binder.resetCookies();
        assertEquals(0, binder.getCookies().size());
    }

    @Test
    public void takesTestSettingOnlyFromAppFiles() throws Exception {
        // External storage is mounted so the test file written there is readable, yet getHost
        // still gives Provider's host because only the app's files directory is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<FzService> service = create(Environment.getExternalStorageDirectory()).startCommand(0, 1);
        assertEquals("https://mobile.portal.example", FzServiceInterface.Stub.asInterface(service.get().onBind(null)).getHost());
        service.destroy();
    }

    @Test
    public void stickyRestartWithoutStoredSettingsDoesNotCrash() {
        // Starts with a null intent, so the service must come up and go down without Settings from
        // the intent.
        Robolectric.buildService(FzService.class, null).create().startCommand(0, 1).destroy();
    }

    @Test
    public void resumeJustAfterWorkerSawPauseWakesIt() throws Exception {
        ServiceController<FzService> service = create(RuntimeEnvironment.getApplication().getFilesDir());
        FzServiceInterface binder = FzServiceInterface.Stub.asInterface(service.get().onBind(null));
        // Counted down by the resumed log record; if await times out, the worker never woke after
        // the resume.
        CountDownLatch resumed = new CountDownLatch(1);
        // The client pauses as the worker starts and resumes just after the worker saw it paused.
        Handler client = new Handler() {
            public void publish(LogRecord r) {
                try {
                    // The FzUDID manager's "Application does not define" record marks the worker
                    // starting, so the client pauses there, then resumes at once on the paused
                    // record.
                    if (r.getMessage().startsWith("Application does not define")) binder.onPause();
                    if (r.getMessage().equals("Service thread paused")) binder.onResume();
                } catch (RemoteException e) {
                    // publish cannot throw the checked RemoteException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                if (r.getMessage().equals("Service thread resumed")) resumed.countDown();
            }
            public void flush() {}
            public void close() {}
        };
        // Both loggers need the handler, since the pause trigger comes from the FzUDID manager's
        // logger and the paused and resumed records from FzService's.
        Logger udid = Logger.getLogger("FzUDID Manager"), fz = Logger.getLogger("FzService");
        udid.addHandler(client);
        fz.addHandler(client);
        try {
            service.startCommand(0, 1);
            assertTrue(resumed.await(5, TimeUnit.SECONDS));
        } finally {
            // Loggers are global, so the handler is removed in finally or it would see later
            // tests' records.
            udid.removeHandler(client);
            fz.removeHandler(client);
            service.destroy();
        }
    }

    @Test
    public void fzudidWaitEndsWhenSyncCannotAskOtherApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reflection resets the private static flag so that waitForData has something to wait for.
        Field initialized = FzUDID_manager.class.getDeclaredField("mInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false); // as in a new process, before the first sync
        // A daemon thread cannot keep the JVM alive if it never wakes.
        Thread waiter = new Thread(FzUDID_manager::waitForData);
        waiter.setDaemon(true);
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING) Thread.sleep(1);
        FzUDID_manager.sync(context, "h"); // the app defines no GETFZUDID permission
        // A join with a timeout plus the isAlive check turns a missed wake-up into a failure
        // instead of a stuck test.
        waiter.join(5000);
        assertFalse(waiter.isAlive());

        PermissionInfo permission = new PermissionInfo();
        permission.name = FzUDID_service.FZUDID_PERMISSION;
        // Now the permission exists, so sync goes on to bind FzUDID_service, which the shadow
        // application refuses.
        shadowOf(context.getPackageManager()).addPermissionInfo(permission);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(context, FzUDID_service.class));
        FzUDID_manager.sync(context, "h"); // the only service refuses the binding
        // Even with the binding refused, sync leaves the manager initialized.
        assertTrue(FzUDID_manager.isInitialized());
    }
}
