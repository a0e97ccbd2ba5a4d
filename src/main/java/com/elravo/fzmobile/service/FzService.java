/*
 * Runs an Android background service that keeps a logged-in session with a configured host for
 * remote clients bound through an AIDL stub. A start command loads settings, copies the host's
 * WebView cookies into a persistent cookie store shared with the HTTP layer, and starts a worker
 * thread. The worker logs in with a growing retry delay, then watches for expired cookies and
 * unreported push tokens, and reports results to the registered listeners. Clients pause and
 * resume the worker through the binder, and a connectivity receiver wakes it when the network
 * returns. Push-launch intents open a target, then queue push ids for a separate confirmation
 * thread.
 */
package com.elravo.fzmobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.FixedAndroidHandler;
import com.elravo.fzmobile.common.Mutable;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.PackageHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestHeader;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Runnable side is the worker loop started by startImpl. The binder, the network receiver and
 * the worker share the volatile fields below, and they coordinate only through the two lock
 * objects and the Mutable flags.
 */
public final class FzService extends Service implements Runnable {
    /**
     * Cap in milliseconds for the login retry delay and for each wait while the network is down. A
     * delay that doubles from 1000 runs 1000, 2000, 4000, 8000, 16000, 32000, and then stays at
     * 50000.
     */
    private static final long SLEEP_TIME_MAX = 50000L;
    /**
     * Keys read from the JSON test config. "host" overrides the settings host, "cookie" holds one
     * cookie object or an array of them, and "enabled" decides whether the file is used at all.
     */
    private static final String TESTIC_KEY_ENABLED = "enabled";
    private static final String TESTIC_KEY_COOKIE = "cookie";
    private static final String TESTIC_KEY_HOST = "host";
    private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Exact file name looked up in the app's files directory by isTestFileExist and
     * loadTestConfig.
     */
    private static final String ICTEST_FILENAME = "ictest";
    /**
     * Storage key for the push ids still awaiting confirmation, kept as one string joined by ", ",
     * for example "a, b".
     */
    private static final String PUSHES_TO_CONFIRM_STORAGE_KEY = "pushesConfirm";
    private static final String PUSHES_CLIENT_TOKEN = "pushClientToken";
    /**
     * Storage name under which loadSettings persists settings from an intent and from which it
     * reloads them when an intent carries none.
     */
    public static final String SERVICE_SETTINGS = "ServiceSettings";
    /**
     * Stays null until loadSettings finds settings. getHost falls back to it when no test host is
     * set.
     */
    private volatile Settings settings;
    /**
     * False while a client has paused the worker. restartService swaps in a fresh instance.
     */
    private volatile Mutable<Boolean> active = new Mutable<Boolean>(true);
    private final Object activeLocker = new Object();
    /**
     * Each worker thread captures the instance that is current when it starts, through aliveTl.
     * restartService can then set the old instance to false and install a new one without also
     * stopping the thread it starts next.
     */
    private volatile Mutable<Boolean> alive = new Mutable<Boolean>(true);
    /**
     * Holds, per worker thread, the alive flag that thread must obey. The loop and
     * checkCookiesExpiration read this rather than the field, which may already point at a newer
     * thread's flag.
     */
    private final ThreadLocal<Mutable<Boolean>> aliveTl = new ThreadLocal<Mutable<Boolean>>();
    /**
     * Binder methods run on binder threads. They only touch volatile fields, the cookie store and
     * the copy-on-write listener list.
     */
    private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {

        @Override
        public void addListener(final FzServiceListener l) throws RemoteException {
            listeners.add(l);
        }

        @Override
        @SuppressLint("SimpleDateFormat")
        public List<String> getCookies() throws RemoteException {
            // Builds one Set-Cookie style line per stored cookie. For example, name "sid", value
            // "x" and path "/" give "sid=x; expires=...; path=/; httponly". With no expiry and no
            // path, the empty parts leave "sid=x;   httponly".
            List<String> result = new ArrayList<String>();

            List<Cookie> cookies = cookieStore.getCookies();

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            for (Cookie cookie : cookies) {
                String expire = "";
                if (cookie.getExpiryDate() != null) {
                    // Expiry dates are printed in GMT so they match the literal 'GMT' at the end
                    // of the pattern, whatever the device time zone is.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    expire = MessageFormat.format("expires={0};", dateFormat.format(cookie.getExpiryDate()));
                }
                String path = "";
                if (cookie.getPath() != null) {
                    path = MessageFormat.format("path={0};", cookie.getPath());
                }
                result.add(MessageFormat.format("{0}={1}; {2} {3} httponly", cookie.getName(), cookie.getValue(), expire, path));
            }

            return result;
        }

        @Override
        public String getHost() throws RemoteException {
            return FzService.this.getHost().toString();
        }

        @Override
        public boolean isAlive() throws RemoteException {
            return FzService.this.alive.get();
        }

        @Override
        public boolean isLoggedIn() throws RemoteException {
            // True only once authorize has succeeded. A restart sets the state back to
            // NOT_AUTHORIZED until the next login.
            return FzService.this.state == State.AUTHORIZED;
        }

        @Override
        public boolean isPaused() throws RemoteException {
            return !FzService.this.active.get();
        }

        @Override
        public void onPause() throws RemoteException {
            // Only clears the flag. The worker notices on its next loop pass, after any sleep it
            // is already in.
            FzService.this.active.set(false);
        }

        @Override
        public void onResume() throws RemoteException {
            // The flag is set before notifying. A worker that re-checks it under the lock either
            // sees true or is already waiting when notifyAll arrives, so no resume is lost.
            FzService.this.active.set(true);
            synchronized (FzService.this.activeLocker) {
                FzService.this.activeLocker.notifyAll();
            }
        }

        @Override
        public void removeListener(final FzServiceListener l) throws RemoteException {
            FzService.this.listeners.remove(l);
        }

        @Override
        public void resetCookies() throws RemoteException {
            // Clears only the persistent store. The service state and WebView cookies are left
            // untouched.
            FzService.this.cookieStore.clear();
        }
    };
    private volatile PersistantCookieStore cookieStore;
    private volatile Thread thread;

    private JSONObject testConfig = new JSONObject();
    private volatile long sleepTime;

    /**
     * Wall-clock time in milliseconds of the last restart caused by expired cookies. Zero means
     * there has been none, so the first such restart is never delayed.
     */
    private volatile long lastCookieExpireRestart = 0;

    /**
     * Minimum gap of 60,000 ms between two cookie-driven restarts, enforced in
     * checkCookiesExpiration.
     */
    private static final long MIN_XLD_RENEWAL_TIME = 60 * 1000;

    /**
     * Copy-on-write, so the worker can iterate while notifying listeners even when binder threads
     * add or remove them at the same moment.
     */
    private List<FzServiceListener> listeners = new CopyOnWriteArrayList<FzServiceListener>();

    @Deprecated
    public void createSession() {
    }

    /**
     * Also called from onDestroy. The receiversRegistered check keeps a second call from
     * unregistering the receiver twice, which Android rejects with IllegalArgumentException.
     */
    public void destroy() {
        if (FzService.this.state != State.NOT_STARTED) {
            FzService.this.alive.set(false);
            // The interrupt wakes the worker from a wait on either lock object, so it re-reads its
            // alive flag and leaves the loop.
            FzService.this.thread.interrupt();

            FzService.this.state = State.NOT_STARTED;
            this.logger.log(Level.INFO, "Service finished");
        }

        if (receiversRegistered) {
            unregisterReceiver(mNetworkAvailableReceiver);
            receiversRegistered = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Every client gets the same stub instance.
        return this.binder;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getBaseContext();
        // The store is created before any start command and handed to the HttpManager singleton,
        // so HTTP requests and the binder see the same cookies.
        cookieStore = new PersistantCookieStore(context);
        HttpManager.getInstance().setCookieStore(cookieStore);

        IntentFilter filter = new IntentFilter();
        filter.addAction(NETWORK_STATE_CHANGE_ACTION);

        // Wakes the worker when connectivity returns. destroy undoes this registration.
        registerReceiver(mNetworkAvailableReceiver, filter);
        receiversRegistered = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        FzService.this.destroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The superclass result is returned on every path. A service the system restarts can get a
        // null intent, hence the null checks here and in loadSettings.
        int result = super.onStartCommand(intent, flags, startId);

        // A push-click launch is handled on its own. launchFromPush ends with stopSelf, so
        // settings are neither loaded nor is the worker started on this path.
        if (intent != null && intent.getAction() != null && "com.elravo.fzmobile.c2dm.intent.LAUNCH".equals(intent.getAction())) {
            launchFromPush(intent);
        } else {

            // Every ordinary start retries confirmations left over from earlier runs.
            this.sendPushConfirmations();

            // The test config is read first because getHost, loadTestCookies and the logging setup
            // below all depend on it. If the file exists but "enabled" is not true, the config is
            // reset to empty, so its host is ignored.
            if (this.isTestFileExist()) {
                this.loadTestConfig();
                if (this.testConfig.optBoolean(TESTIC_KEY_ENABLED)) {
                    this.loadTestCookies();
                    this.setNewHandlersToLogger();

                    // Marks push registration as not yet reported to the server, so the worker's
                    // checkAndSendPendingPushTokens reports the token again against the test host.
                    PushRegistrar.setRegisteredOnServer(getBaseContext(), false);

                    this.logger.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");
                    Toast.makeText(this, "Warning! IC SDK works in debug mode. Server " + getHost(), Toast.LENGTH_LONG)
                            .show();
                } else {
                    this.testConfig = new JSONObject();
                }
            }

            loadSettings(intent);
            // Without settings there is no host, and registerForGCM needs settings, so nothing is
            // started.
            if (settings == null) {
                return result;
            }

            // A bad manifest is only logged; the start continues.
            if (settings.getGameValuesProvider().isGcmEnabled()) {
                try {
                    PushRegistrar.checkManifest(getApplicationContext());
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "AndroidManifest not properly configured for GCM", e);
                }
            }

            // Resets the login retry delay for this start.
            this.sleepTime = 1000;
            // Copies the WebView's cookies for the host into the store. For example, "a=1; b=2" is
            // split on ";", trimmed, and stored as cookies a and b with the host as their domain.
            if (getHost() != null) {
                CookieSyncManager cookieSync = CookieSyncManager.createInstance(this.getApplicationContext());
                String cookieString = CookieManager.getInstance().getCookie(this.getHost().getHost());
                if (!TextUtils.isEmpty(cookieString)) {
                    String[] cookies = Pattern.compile(";").split(cookieString);
                    for (String str : cookies) {
                        Cookie cookie = parseCookie(str.trim());
                        if (cookie != null) {
                            cookieStore.addCookie(cookie);
                        }
                    }
                }
                cookieSync.sync();

                // The first start launches the worker. Later starts replace it through
                // restartService, which also sends the service back to NOT_AUTHORIZED and so
                // forces a new login.
                if (this.state == State.NOT_STARTED) {
                    this.startImpl();
                } else {
                    restartService();
                }
            }
        }
        return result;

    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Binds this thread to the alive flag current at start, because restartService replaces
        // the field.
        this.aliveTl.set(this.alive);
        this.sleepTime = 1000;

        // Runs once per worker before the loop, on this thread rather than the caller's.
        FzUDID_manager.sync(this, getHost());
        registerForGCM();

        while (this.aliveTl.get().get().booleanValue()) {
            if (FzService.this.active.get().booleanValue()) {
                if (this.isNetworkAvailable()) {

                    try {
                        // NOT_AUTHORIZED triggers a login attempt and AUTHORIZED does the upkeep.
                        // Any other state just idles until the next pass.
                        switch (FzService.this.state) {
                            case AUTHORIZED:
                                this.checkCookiesExpiration();
                                this.checkAndSendPendingPushTokens();
                                break;
                            case NOT_AUTHORIZED:
                                this.authorize();
                                break;
                            default:
                                break;
                        }
                    } catch (RuntimeException e) {
                        this.logger.log(Level.SEVERE, "Unexpected exception at Core.run", e);
                    }

                    // Runs after every networked pass, so a failed login waits its retry delay
                    // plus these 10 seconds.
                    SystemHelper.sleep(10000);
                } else {
                    // Error code 5: network unavailable
                    sendErrorToListeners(Constants.ERROR_CODE_NETWORK_UNAVAILABLE);
                    this.logger.log(Level.WARNING, "Network is anawailable");
                    synchronized (this.networkLocker) {
                        try {
                            this.networkLocker.wait(SLEEP_TIME_MAX);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } else {
                this.logger.log(Level.INFO, "Service thread paused");
                synchronized (this.activeLocker) {
                    try {
                        // Re-checked under the lock, so a resume that happened after the loop's
                        // check is not missed and the thread does not wait forever.
                        if (!FzService.this.active.get().booleanValue()) {
                            this.activeLocker.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                this.logger.log(Level.INFO, "Service thread resumed");
            }
        }
        this.logger.log(Level.INFO, "Service thread stopped");
    }

    /**
     * One login attempt, with a backoff sleep on failure. Success moves the state to AUTHORIZED,
     * and listeners are told through onInit.
     */
    private void authorize() {
        boolean isOk = false;
        try {

            if ((getHost() == null) || (getHost().toString().length() == 0)) {
                throw new LoginFailedException("Host not specified");
            }

            // An empty stored "inGamePlayerId" ends the attempt early with no error sent and no
            // backoff, so the worker retries on the next 10-second pass.
            String supportId = IoHelper.getProperty(getBaseContext(), "inGamePlayerId", "");
            boolean supportIdInstalled = supportId.length() != 0;

            if (!supportIdInstalled){
                this.logger.log(Level.INFO, "Failed to authorize, because support id is not installed");
                return;
            }

            // Login also needs either UDID sharing or an advertising id that is not the string
            // "null".
            if (!FzUDID_manager.sharingEnabled && SystemHelper.getAdvertisingId(this).equals("null")) {
                this.logger.log(Level.INFO, "Failed to authorize, because fzudid not supported and udid is null");
                return;
            }

            this.logger.log(Level.FINE, "Trying to log in");
            LoginManager loginManager = new LoginManager(this.getApplicationContext(),
                    FzService.this.settings.getGameValuesProvider());
            // Login signals failure only by throwing, so reaching the next line means success.
            loginManager.login(this.getHost());
            isOk = true;
            this.sleepTime = 1000;

            FzService.this.setState(State.AUTHORIZED);
            for (FzServiceListener l : this.listeners) {
                try {
                    l.onInit();
                } catch (RemoteException e) {
                    this.logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
            this.logger.log(Level.FINE, "Log in succeed");
        } catch (LoginFailedException e) {
            sendErrorToListeners(Constants.ERROR_CODE_AUTHORIZE);
            this.logger.log(Level.WARNING, "Failed to authorize", e);
        } catch (HttpHostConnectException e) {
            sendErrorToListeners(Constants.ERROR_CODE_HOST_NOT_FOUND);
            this.logger.log(Level.INFO, "Failed to authorize, because host is unavailable", e);
            sleepTime = SLEEP_TIME_MAX;
        } catch (ConnectTimeoutException e) {
            sendErrorToListeners(Constants.ERROR_CODE_CONNECT_TIMEOUT);
            this.logger.log(Level.INFO, "Failed to authorize due to connect timeout error", e);
            sleepTime = SLEEP_TIME_MAX;
        } catch (IOException e) {
            sendErrorToListeners(Constants.ERROR_CODE_IO);
            this.logger.log(Level.INFO, "Failed to authorize due to IOError", e);
        }
        // Backoff: sleep for the current delay, then double it up to the cap. A delay of 32000
        // sleeps 32 s and becomes min(64000, 50000) = 50000 for the next failure.
        if (!isOk) {
            SystemHelper.sleep(this.sleepTime);
            this.sleepTime *= 2;
            this.sleepTime = Math.min(this.sleepTime, SLEEP_TIME_MAX);
        }
    }

    /**
     * Drops every root logger handler except one whose toString is "JSLOGGER", opens the root
     * logger to all levels, and adds a FixedAndroidHandler. The handler gets true only when the
     * test config's "log_enabled" reads as true; a missing or unreadable value gives false.
     */
    private void setNewHandlersToLogger() {
        Logger rootLogger = Logger.getLogger("");
        Handler[] handlers = rootLogger.getHandlers();
        for (Handler h : handlers) {
            if (!h.toString().equals("JSLOGGER")) {
                rootLogger.removeHandler(h);
            }
        }
        rootLogger.setLevel(Level.ALL);
        Boolean isLogEnabled = false;
        try {
            if (testConfig.has("log_enabled") && testConfig.getBoolean("log_enabled")) {
                isLogEnabled = true;
            }
        } catch (JSONException e) {
        }
        FixedAndroidHandler handler = new FixedAndroidHandler(isLogEnabled);
        handler.setLevel(Level.ALL);
        rootLogger.addHandler(handler);
    }

    /**
     * The test host wins over the settings host. The result is null when neither is set.
     */
    private URI getHost() {
        URI host = getTestHost();
        if (host == null && settings != null) {
            host = settings.getHost();
        }
        return host;
    }

    /**
     * A missing key or an empty string gives null. A malformed URI is logged and also gives null.
     */
    private URI getTestHost() {
        URI host = null;
        try {
            if (testConfig.has(TESTIC_KEY_HOST)) {
                String hostStr = testConfig.getString(TESTIC_KEY_HOST);
                if (!hostStr.equals("")) {
                    host = new URI(hostStr);
                }
            }
        } catch (JSONException e) {
        } catch (URISyntaxException e) {
            this.logger.log(Level.WARNING, "Wrong syntax of host in testic file");
        }
        return host;
    }

    /**
     * NOT_STARTED holds before startImpl and after destroy. NOT_AUTHORIZED makes the worker log
     * in, and AUTHORIZED makes it do upkeep.
     */
    enum State {
        AUTHORIZED,
        NOT_AUTHORIZED,
        NOT_STARTED
    }

    private volatile State state = State.NOT_STARTED;

    private volatile boolean receiversRegistered;

    private void setState(final State newState) {
        this.state = newState;
    }

    /**
     * The state is set before the thread starts, so its first pass already tries to log in.
     */
    private void startImpl() {
        FzService.this.state = State.NOT_AUTHORIZED;
        FzService.this.alive.set(true);
        FzService.this.active.set(true);
        FzService.this.thread = new Thread(this);
        FzService.this.thread.start();
        this.logger.log(Level.INFO, "Service started");
    }

    /**
     * Often called on the worker thread itself, from checkCookiesExpiration. That thread's
     * captured flag becomes false, so it leaves its loop after the current pass. The fresh
     * Mutables keep startImpl's set(true) from reviving the old thread.
     */
    private void restartService() {
        this.alive.set(false);
        this.thread.interrupt();
        this.alive = new Mutable<Boolean>(true);
        this.active = new Mutable<Boolean>(true);
        this.startImpl();
    }

    /**
     * Reads the first file that matches the name exactly. A missing file, an I/O error or bad JSON
     * all leave an empty config, so nothing from the file applies.
     */
    private void loadTestConfig() {
        File storageDirectory = getFilesDir();
        if (storageDirectory != null && storageDirectory.isDirectory()) {
            File[] files = storageDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.equals(ICTEST_FILENAME);
                }
            });
            if (files != null && files.length > 0) {
                File f = files[0];
                try {
                    String fileContent = FileUtils.readFileToString(f);
                    this.testConfig = new JSONObject(fileContent);
                    return;
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IoError occured while loading test file");
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Could not parse test file");
                }
            }
        }
        this.testConfig = new JSONObject();
    }

    /**
     * Removes the first stored XDEBUG_SESSION cookie and rewrites the host's WebView cookies
     * without it, then adds the cookies listed in the test config. The loop breaks right after
     * removing, so it never keeps iterating a list it has just changed.
     */
    private void loadTestCookies() {
        if (this.getHost() != null) {
            for (Cookie cookie : cookieStore.getCookies()) {
                if (cookie.getName().equals("XDEBUG_SESSION")) {
                    cookieStore.removeCookie(cookie);

                    CookieSyncManager cookieSyncManager = CookieSyncManager
                            .createInstance(this.getApplicationContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookieString = cookieManager.getCookie(this.getHost().getHost());

                    if (!TextUtils.isEmpty(cookieString)) {
                        String[] cookies = Pattern.compile(";").split(cookieString);

                        // Session cookies are cleared, then each remaining entry except
                        // XDEBUG_SESSION is set again for the host.
                        cookieManager.removeSessionCookie();
                        for (String str : cookies) {
                            if (!str.trim().startsWith("XDEBUG_SESSION")) {
                                cookieManager.setCookie(this.getHost().getHost(), str);
                            }
                        }
                        cookieSyncManager.sync();
                    }
                    break;
                }
            }
            if (this.testConfig.has(TESTIC_KEY_COOKIE)) {
                try {
                    // Accepts either one cookie object or an array of them. A JSONException skips
                    // the remaining entries.
                    Object cookies = testConfig.get(TESTIC_KEY_COOKIE);
                    if (cookies instanceof JSONArray) {
                        JSONArray jCookies = (JSONArray) cookies;
                        if (jCookies.length() > 0) {
                            for (int i = 0; i < jCookies.length(); ++i) {
                                Cookie cookie = parseCookie((JSONObject) jCookies.get(i));
                                if (cookie != null) {
                                    cookieStore.addCookie(cookie);
                                }
                            }
                        }
                    } else if (cookies instanceof JSONObject) {
                        Cookie cookie = parseCookie((JSONObject) cookies);
                        if (cookie != null) {
                            cookieStore.addCookie(cookie);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    private Cookie parseCookie(final JSONObject jCookie) throws JSONException {
        BasicClientCookie result = null;
        if (jCookie.has("name") && jCookie.has("value")) {
            result = new BasicClientCookie(jCookie.getString("name"), jCookie.getString("value"));
            if (this.getHost() != null) {
                result.setDomain(this.getHost().getHost());
            }
        }
        return result;
    }

    private Cookie parseCookie(final String entry) {
        BasicClientCookie resCookie = null;
        if (!TextUtils.isEmpty(entry)) {
            // Splits only at the first '=', so "a=b=c" becomes name "a" with value "b=c". An entry
            // with no '=' gives null.
            String[] array = entry.split("=", 2);
            if (array.length == 2) {
                resCookie = new BasicClientCookie(array[0], array[1]);
                if (getHost() != null) {
                    resCookie.setDomain(getHost().getHost());
                }
            }
        }
        return resCookie;
    }

    /**
     * A failing listener is logged and skipped; the others are still notified.
     */
    private void sendErrorToListeners(int errorCode) {
        for (FzServiceListener l : this.listeners) {
            try {
                l.onError(errorCode);
            } catch (RemoteException e) {
                this.logger.log(Level.SEVERE, "Unexpected exception on send error code", e);
            }
        }
    }

    private boolean haveCookiesExpired() {
        // Returns the store's clearExpired result, which under the CookieStore contract is true
        // when it purged at least one cookie. The purge itself happens here as a side effect.
        return cookieStore.clearExpired(new Date());
    }

    /**
     * Checks whether the test config file exists in the app's own files directory.
     */
    private boolean isTestFileExist() {
        boolean isExist = false;
        File storageDirectory = getFilesDir();
        if (storageDirectory != null && storageDirectory.isDirectory()) {
            File[] files = storageDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.equals(ICTEST_FILENAME);
                }
            });
            if (files != null && files.length > 0) {
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * Restarts the service when cookies have expired, but at least 60 s apart. If the last restart
     * was 20 s ago, it first sleeps 40 s. The time saved is the one read before that sleep.
     */
    private void checkCookiesExpiration() {
        if (haveCookiesExpired()) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastRenewal = currentTime - lastCookieExpireRestart;

            if (timeSinceLastRenewal < MIN_XLD_RENEWAL_TIME) {
                try {
                    Thread.sleep(MIN_XLD_RENEWAL_TIME - timeSinceLastRenewal);
                } catch (InterruptedException e) {
                    // If interrupted because this thread was told to stop, it returns. Any other
                    // interrupt goes on to the restart.
                    if (!this.aliveTl.get().get().booleanValue()) {
                        return;
                    }
                }
            }

            lastCookieExpireRestart = currentTime;
            restartService();
        }
    }

    /**
     * Runs on each authorized pass. It does not clear the condition itself, so it repeats until
     * the registrar reports the token as registered on the server.
     */
    private void checkAndSendPendingPushTokens() {
        Context context = this.getBaseContext();
        if (PushRegistrar.isRegistered(context) && !PushRegistrar.isRegisteredOnServer(context)) {
            IoHelper.setProperty(context, "push_token", PushRegistrar.getRegistrationId(context));
            for (FzServiceListener l : this.listeners) {
                try {
                    l.onPushTokenUpdated();
                } catch (RemoteException e) {
                    this.logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
        }
    }

    /**
     * Called from run, which starts only after loadSettings has set settings. A non-empty custom
     * sender id is stored; otherwise, when GCM is enabled, the fixed id below is stored.
     * Registration is requested only when GCM is enabled and no registration exists yet.
     */
    private void registerForGCM() {
        String gcmSenderId = settings.getGameValuesProvider().getCustomGcmSenderID();
        Context context = getBaseContext();
        if (gcmSenderId != null && !gcmSenderId.equals("")) {
            IoHelper.setProperty(context, "gcm_sender_id", gcmSenderId);
        } else if (settings.getGameValuesProvider().isGcmEnabled()) {
            gcmSenderId = "YOUR_GCM_SENDER_ID";
            IoHelper.setProperty(context, "gcm_sender_id", "YOUR_GCM_SENDER_ID");
        }

        if (settings.getGameValuesProvider().isGcmEnabled() && !PushRegistrar.isRegistered(context)) {
            try {
                PushRegistrar.checkDevice(context);
            } catch (UnsupportedOperationException e) {
                this.logger.log(Level.SEVERE,
                        "This device don't support GCM. Register request wasn't be sended.");
                return;
            }

            PushRegistrar.register(context, gcmSenderId);
        }
    }

    /**
     * Picks the launch target in order: the installed package named by "package_name", then an
     * http or https "url" opened with ACTION_VIEW, then this app's own launch intent. A "_PK" push
     * id is appended to the stored list before the confirmations are sent.
     */
    private void launchFromPush(Intent intent) {
        Intent launchIntent = null;

        if (intent.hasExtra("package_name") && PackageHelper.isAppInstall(this, intent.getStringExtra("package_name"))) {
            launchIntent = this.getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("package_name"));
        } else if (intent.hasExtra("url")
                && (intent.getStringExtra("url").startsWith("http://") || intent.getStringExtra("url").startsWith(
                "https://"))) {
            launchIntent = new Intent("android.intent.action.VIEW", Uri.parse(intent.getStringExtra("url")));
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getBaseContext().getPackageName());
        }
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launchIntent);
        }

        if (intent.hasExtra("_PK")) {
            String pushId = intent.getStringExtra("_PK");
            String pushesToConfirm = IoHelper.getProperty(this, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
            // Keeps the ", " separator that sendPushConfirmations splits on.
            if (!pushesToConfirm.equals("")) {
                pushesToConfirm += ", ";
            }
            pushesToConfirm += pushId;
            IoHelper.setProperty(this, PUSHES_TO_CONFIRM_STORAGE_KEY, pushesToConfirm);
            sendPushConfirmations();
        }

        // This start exists only to handle the push, so the service stops itself afterwards.
        this.stopSelf();
    }

    /**
     * Confirms stored push ids on a new thread. It sends one GET per id and writes back only the
     * ids that still need confirming. For example, stored "a, b" where a returns 200 and b returns
     * 500 is saved back as "b".
     */
    private void sendPushConfirmations() {
        Thread confirmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String pushesToConfirm = IoHelper.getProperty(FzService.this, PUSHES_TO_CONFIRM_STORAGE_KEY, "");
                String[] pushesToConfirmArr = pushesToConfirm.split(", ");
                List<String> pushesToConfirmList = new ArrayList<String>(Arrays.asList(pushesToConfirmArr));
                HttpManager httpManager = HttpManager.getInstance();
                HttpRequestConfig requestConfig = new HttpRequestConfig();
                String clientToken = IoHelper.getProperty(FzService.this, PUSHES_CLIENT_TOKEN, null);
                if (clientToken != null && clientToken.length() > 0) {
                    requestConfig.addHeader(new HttpRequestHeader("Authorization", "token=" + clientToken));
                }

                int i = 0;
                while (i < pushesToConfirmList.size()) {
                    String pushId = pushesToConfirmList.get(i);
                    // An empty stored string splits into one empty id, which is skipped, so the
                    // list is written back as "".
                    if (!"".equals(pushId)) {
                        String confirmPushUrl = Constants.GCM_CLICK_CALLBACK_URI.toString() + pushId;
                        try {
                            HttpResponseData responseData = httpManager.executeHttpGet(confirmPushUrl, null,
                                    requestConfig);
                            if (responseData.returnCode == HttpURLConnection.HTTP_OK || responseData.returnCode == HttpURLConnection.HTTP_NOT_FOUND
                                    || responseData.returnCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                // Confirmed pushes are dropped; the next one shifts into index i
                                pushesToConfirmList.remove(i);
                                continue;
                            }
                        } catch (IOException e) {
                            logger.log(
                                    Level.INFO,
                                    MessageFormat.format("Open push confirmation io error {0} for push id {1}",
                                            e.getMessage(), pushId));
                        }
                    }
                    i++;
                }
                String result = pushesToConfirmList.toString();
                // List.toString joins with ", ", matching the split above. Only the brackets are
                // removed, so "[b]" becomes "b".
                result = result.substring(1, result.length() - 1);
                IoHelper.setProperty(FzService.this, PUSHES_TO_CONFIRM_STORAGE_KEY, result);
            }
        });
        confirmThread.start();
    }

    /**
     * The worker waits on this while offline, and the connectivity receiver notifies it.
     */
    private final Object networkLocker = new Object();

    /**
     * True only for an active network that is both connected and available. Without the
     * network-state permission, the initial true is returned and the worker behaves as if online.
     */
    private boolean isNetworkAvailable() {
        boolean result = true;
        try {
            ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (manager != null) {
                networkInfo = manager.getActiveNetworkInfo();
            }
            result = (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
        } catch (SecurityException e) {
            logger.log(Level.WARNING, "Need to be permission ACCESS_NETWORK_STATE added in Manifest");
        }
        return result;
    }

    /**
     * Only a change to an available network wakes the worker. Losing the network is noticed by the
     * loop's own check.
     */
    private final BroadcastReceiver mNetworkAvailableReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NETWORK_STATE_CHANGE_ACTION)) {
                if (isNetworkAvailable()) {
                    synchronized (FzService.this.networkLocker) {
                        FzService.this.networkLocker.notifyAll();
                    }

                }
            }
        }
    };

    private final Logger logger = Logger.getLogger("FzService");

    /**
     * Loads service settings. Settings are taken firstly from the passed in intent,
     * afterwards from phone storage. If there are no settings in the intent and
     * loading from storage fails, the error is logged.
     *
     * @param intent
     */
    private void loadSettings(final Intent intent) {
        // Settings from the intent are used in memory as they are, while a copy wrapping their
        // provider in SafeProvider is saved. When loading from storage fails, this.settings keeps
        // its earlier value, which may be null.
        Settings newSettings = null;
        if (intent != null) {
            newSettings = (Settings) intent.getSerializableExtra("KEY_SETTINGS");
        }

        if (newSettings == null) {
            try {
                this.settings = (Settings) IoHelper.loadObject(getApplicationContext(), SERVICE_SETTINGS);
            } catch (FileNotFoundException e) {
                this.logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
            } catch (Exception e) {
                this.logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
            }
        } else {
            SafeProvider safeProvider = new SafeProvider(newSettings.getGameValuesProvider());
            Settings safeSettings = new Settings(safeProvider);
            IoHelper.saveObject(getApplicationContext(), SERVICE_SETTINGS, safeSettings);
            this.settings = newSettings;
            this.logger.log(Level.FINE, "settings for intent " + safeProvider);
        }
    }
}
