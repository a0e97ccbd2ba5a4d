/*
 * Sends HTTP GET or POST requests, optionally signed with device identifiers, a random nonce and
 * an MD5 hash, and checks signed JSON answers. Public send methods build a RequestData through
 * makeRequest, then processRequest runs handleRequest on the calling thread, on a shared worker
 * thread fed by a queue, or in an AsyncTask, and reports to the RequestListener. A caller that
 * gets onSuccess passes the returned randSeed and the body text to parseJSONResponse, which checks
 * the hash, the format tag and that the echoed rand matches. The salt and the hash-check switch
 * are shared by signing and checking.
 */
package com.elravo.kingdom.seventeenbullets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.kingdom.IntLog;
import com.elravo.kingdom.SDLActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestManager {


    /**
     * Callbacks for one request; all of them run on whichever thread processRequest chose, except
     * AsyncTask results, which arrive in onPostExecute.
     */
    public static interface RequestListener {
        /**
         * Called after each chunk with the whole response so far, not just the new bytes.
         */
        public void onDataReceived(ByteArrayOutputStream responseStream);
        /**
         * randSeed is the nonce that was sent, or 0 for unsigned requests, and is meant to be
         * passed on to parseJSONResponse.
         */
        public void onSuccess(int randSeed, byte[] responseData);
        public void onFailure();

        /**
         * Polled by handleRequest after each read; returning true aborts the download and leads to
         * onFailure.
         */
        public boolean getCancelFlag();
    }
    /**
     * No-op listener so callers override only the callbacks they need; cancellation is done by
     * setting mCancelFlag.
     */
    public static class RequestAdapter implements RequestListener {

        @Override
        public void onDataReceived(ByteArrayOutputStream responseStream) {

        }

        @Override
        public void onSuccess(int randSeed, byte[] responseData) {

        }

        @Override
        public void onFailure() {

        }

        @Override
        public boolean getCancelFlag() {
            return mCancelFlag;
        }

        /**
         * Volatile so the network thread polling getCancelFlag sees a write made on another
         * thread.
         */
        protected volatile boolean mCancelFlag = false;
    }

    public static final int THREAD_OPTION_SAME = 0;
    public static final int THREAD_OPTION_SEPARATE = 1;
    public static final int THREAD_OPTION_ASYNC_TASK = 2;

    public static final int RM_OK = 0;
    public static final int RM_BAD_RESPONSE = -1;

    private static final String DEFAULT_REQUEST_SALT = "REQUEST_SALT_PLACEHOLDER";

    /**
     * Each construction replaces the static instance returned by instance(), so the last
     * RequestManager built wins.
     */
    public RequestManager(Context ctx) {
        this.ctx = ctx;
        _salt = DEFAULT_REQUEST_SALT;
        _connId = 0;
        instance = this;
    }

    public void sendGetRequest(String url, String data, int timeout, int threadOption, RequestListener listener) {
        sendRequest(url, data, timeout, true, true, threadOption, listener);
    }

    public void sendPostRequest(String url, String data, int timeout, int threadOption, RequestListener listener) {
        sendRequest(url, data, timeout, false, true, threadOption, listener);
    }

    /**
     * Fire-and-forget: no signature, no system info, no listener, and randSeed stays 0, so the
     * query is sent exactly as given.
     */
    public void sendSimpleGetStat(String url, String data, int timeout, boolean useThread) {
        RequestData r = makeRequest(url, data, true, false, 0);
        if (r == null) {
            return;
        }
        r.timeout = timeout;
        processRequest(r, useThread ? THREAD_OPTION_SEPARATE : THREAD_OPTION_SAME);
    }

    public void setIgnoreHash(boolean ignore) {
        mIgnoreHashCheck = ignore;
    }

    public void setSalt(String salt) {
        _salt = salt;
    }

    /**
     * Both public send methods pass addSignature as true, so the nonce is always in the query and
     * stored as randSeed.
     */
    private void sendRequest(String apiURL, String data, int timeout, boolean isGet, boolean addSignature, int threadOption, RequestListener listener) {

        // Math.random() is below 1, so the value lies below 999999999 and truncates to a
        // nine-digit number from 100000000 to 999999998.
        int rand = (int) ( Math.random() * 899999999. + 100000000. );
        String sysdata = systemInfoRequstParams();
        // System info is appended before signing, so it is covered by the hash and sent as part of
        // the action data.
        RequestData r = makeRequest(apiURL, data + "&" + sysdata, isGet, addSignature, rand);
        if (r == null) {
            IntLog.e("SDL", "sendRequest: failed to make request");
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }

        r.timeout = timeout;
        r.listener = listener;
        if (addSignature) {
            r.randSeed = rand;
        }

        processRequest(r, threadOption);
    }

    public HashMap<String, Object> parseJSONResponse(int rand, String responseData) {

        // Expected layout is "hash=<md5>&json=<body>"; anything without a non-leading "&" is
        // rejected.
        int ind = responseData.indexOf("&");
        if (ind == -1 || ind == 0) {
            return null;
        }

        String hash_str = responseData.substring(0, ind);
        String[] hashPair = hash_str.split("=");
        if (hashPair.length != 2 || !hashPair[0].equals("hash")) {
            return null;
        }

        // get real response; the format length is taken from the first "=" of the full response
        String fullResponse = responseData;
        responseData = responseData.substring(ind + 1);
        ind = fullResponse.indexOf("=");
        // For "hash=ab&json={...}" the first "=" is at index 4, so the first 4 characters after
        // "&" must read "json" and the body starts right after its "=".
        if (ind == -1 || ind < 4 ) {
            return null;
        }

        String format = responseData.substring(0, ind);
        if (!format.equals("json")) {
            return null;
        }

        responseData = responseData.substring(ind + 1);

        // check response hash (signature)
        if (!checkHash(hashPair[1], responseData)) {
            return null;
        }

        String json_string = responseData;
        HashMap json;
        Gson gson;
        GsonBuilder builder = new GsonBuilder();
        // Gson keeps its own adapter for Object, so the deserializer takes the whole answer
        builder.registerTypeAdapter(HashMap.class, new NaturalDeserializer());
        gson = builder.create();
        try {
            json = gson.fromJson(json_string, HashMap.class);
        } catch (Exception e) {
            return null;
        }
        try {
            // A non-zero error returns only error and an optional non-empty msg, skipping the rand
            // check; if the value is not an Integer the cast throws, the catch swallows it and
            // parsing continues to the rand check.
            Integer error = (Integer) json.get("error");
            if (error != null && error != 0){
                HashMap result = new HashMap();
                result.put("error", error);

                if (json.containsKey("msg")) {
                    String msg = (String) json.get("msg");
                    if (msg != null && msg.length() > 0) {
                        result.put("msg", msg);
                    }
                }
                return result;
            }
        } catch (Exception ex) {
        }

        String jsrand = null;
        try {
            // rand must come back as a string; a number or any other type throws, which is caught
            // and yields null.
            jsrand = (String) json.get("rand");
            if (jsrand == null)
                return null; // must contain random hash parameter!
            Integer ri = Integer.parseInt(jsrand);
            // Rejects an answer whose rand differs from the nonce sent with this request.
            if (ri != rand) {
                return null;
            }
        }   catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return json;
    }

    private RequestData makeRequest(String url, String data, boolean isGet, boolean addSignature, int rand) {
        RequestData result = new RequestData();

        String query = "";
        // When signed, the caller's data is wrapped as the action parameter; otherwise it is used
        // as the raw query.
        if (addSignature) {
            query = makeRequestString(data, rand);
        } else {
            query = data;
        }

        // GET puts the query in the URL and leaves data null; POST keeps the bare URL and stores
        // the query as the body, which handleRequest uses to choose POST.
        if (isGet) {
            url = url + "?" + query;
        }

        IntLog.v("request:", query);

        try {
            result.url = new URL(url);
            if (!isGet) {
                result.data = query;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL yields null, which callers treat as failure before any network work.
            result = null;
        }

        return result;
    }

    /**
     * Builds the signed query string with device parameters
     * @param data - action parameters
     * @param rand - must match "rand" parameter
     * @return query string
     */
    private String makeRequestString(String data, int rand) {

        String salt = _salt;

        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If reading the telephony IDs throws, both stay "0"; a null IMSI becomes empty, but a
        // null IMEI is written as the text "null" by append and format.
        String imei = "0";
        String imsi = "0";
        try {
            final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
            imsi = tm.getSubscriberId();
        } catch (Exception e) {
        }

        if (imsi == null) {
            imsi = "";
        }

        String randStr = "" + rand;
        StringBuilder sb = new StringBuilder(200);
        // Signature input is salt, Android ID, IMEI, data and rand joined with no separators; the
        // server must rebuild the same string to verify.
        sb.append(salt); sb.append(androidId); sb.append(imei); sb.append(data);
        sb.append(randStr);

        String hash = calcMD5Hash(sb.toString());

        String guid = "";
        try {
            SharedPreferences settings = SDLActivity.mSingleton
                    .getSharedPreferences("MyCountry_guid",
                            Context.MODE_PRIVATE);
            // A missing preference or any exception leaves guid null, which String.format writes
            // as "null".
            guid = settings.getString("MC_guid", null);
        } catch (Exception e) {
        }

        sb.setLength(0);
        sb.append(String.format("udid=%s&", androidId));
        sb.append(String.format("imei=%s&", imei));
        sb.append(String.format("imsi=%s&", imsi));
        sb.append(String.format("guid=%s&", guid));
        sb.append(String.format("rand=%s&", randStr));
        sb.append(String.format("hash=%s&", hash));
        // Data is appended last and not URL-encoded, so its "&"-separated pairs, including the
        // system info, become separate query parameters.
        sb.append(String.format("action=%s", data));

        return sb.toString();
    }

    private String systemInfoRequstParams() {

        String model = android.os.Build.MODEL;
        try {
            // Only the model and SDK level are URL-encoded; resolution, time, language and country
            // are inserted as they are.
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {}

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        String resolution = String.format("%dx%d", width, height);

        String osver = "" + Build.VERSION.SDK_INT;
        try {
            osver = URLEncoder.encode(osver, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {}

        // Milliseconds are scaled to whole seconds by truncation, e.g. 1234567 ms becomes "1234".
        String client_time = String.format("%d", (long)(System.currentTimeMillis() * 0.001));
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        return String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s",
                model, resolution, osver, client_time, lang, country);
    }

    private boolean handleRequest(RequestData r) {

        boolean result = true;
        try {
            URLConnection urlConn = r.url.openConnection();
            // Only the connect timeout is set, so a slow read after connecting is not bounded by
            // it.
            urlConn.setConnectTimeout(r.timeout);
            // Asks the server to close the socket after this single exchange rather than keep it
            // alive.
            urlConn.setRequestProperty("Connection", "close");

            if (r.data != null) {
                // data for POST request
                urlConn.setDoOutput(true);
                // Writing to the output stream sends the body, which makes HttpURLConnection
                // switch the method to POST.
                try (OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream())) {
                    out.write(r.data);
                    out.flush();
                }
            }

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (BufferedInputStream in = new BufferedInputStream(urlConn.getInputStream())) {
                byte[] buffer = new byte[4096];
                int len = in.read(buffer);

                while (len > -1) {
                    response.write(buffer, 0, len);

                    if (r.listener != null) {
                        r.listener.onDataReceived(response);
                    }
                    len = in.read(buffer);

                    // The cancel flag is checked after the next read, so one more chunk may be
                    // fetched before the abort.
                    if (r.listener != null && r.listener.getCancelFlag())
                        throw new InterruptedException("cancelled by user");
                }
            }

            response.flush();
            r.responseData = response.toByteArray();
        } catch (Exception e) {
            IntLog.v("RequestManager", "Request failed: " + e.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    private void processRequest(RequestData r, int threadOption) {
        // Blocking mode: the network call and the callbacks run on the caller's thread.
        if (threadOption == THREAD_OPTION_SAME) {
            boolean result = handleRequest(r);
            if (r.listener != null) {
                if (result) {
                    r.listener.onSuccess(r.randSeed, r.responseData);
                } else {
                    r.listener.onFailure();
                }
            }
        }
        else if (threadOption == THREAD_OPTION_SEPARATE) {
            // The request joins the queue before the lock is taken; the worker polls under the
            // same lock, so it either picks up the request or has already cleared workingThread,
            // letting this caller start a new worker.
            queue.add(r);
            synchronized (queue) {
                if (workingThread == null) {
                    workingThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            while (true) {
                                RequestData rr;
                                synchronized (queue) {
                                    rr = queue.poll();
                                    if (rr == null) {
                                        // queue is empty
                                        workingThread = null;
                                        break;
                                    }
                                }

                                boolean result = handleRequest(rr);
                                if (rr.listener != null) {
                                    if (result) {
                                        rr.listener.onSuccess(rr.randSeed, rr.responseData);
                                    } else {
                                        rr.listener.onFailure();
                                    }
                                }
                            }

                        }
                    });
                    workingThread.start();
                }
            }
        } else if (threadOption == THREAD_OPTION_ASYNC_TASK) {

            // Note RequestData.listener may be null

            AsyncTask<RequestData, Void, Void> requestTask = new AsyncTask<RequestData, Void, Void>() {

                // State is kept in fields because doInBackground runs on a background thread while
                // onPostExecute runs later on the main thread.
                private RequestData mData;
                private boolean mSuccess;

                @Override
                protected Void doInBackground(RequestData... params) {
                    mData = params[0];
                    mSuccess = handleRequest(mData);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (mData.listener != null) {
                        // Unlike the other modes, this one also requires non-null response bytes
                        // before calling onSuccess.
                        if (mSuccess && mData.responseData != null) {
                            mData.listener.onSuccess(mData.randSeed, mData.responseData);
                        } else {
                            mData.listener.onFailure();
                        }
                    }
                }
            };

            requestTask.execute(r);
        } else {
            IntLog.e("RequestManager: ", "unknown threadOption!");
        }
    }

    private boolean checkHash(String rhash, String response) {

        // The expected hash is MD5 of the body followed by the salt; setIgnoreHash(true) accepts
        // any hash, but the MD5 is still computed.
        String shash = calcMD5Hash(response + _salt);
        if (mIgnoreHashCheck || rhash.equals(shash))
            return true;

        return false;
    }

    public final String calcMD5Hash(String data) {
        // Returns null for null or empty input, as it does when MD5 or the charset is unavailable.
        if (data == null || data.length() == 0) {
            return null;
        }

        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // ISO-8859-1 maps each char to one byte, so data.length() matches the byte count for
            // characters in that range.
            digest.update(data.getBytes("iso-8859-1"), 0, data.length());
            result = convertToHex(digest.digest());
        } catch (Exception ignore) {}

        return result;
    }
    private static final String convertToHex(byte[] data) {

        if (data == null || data.length == 0) {
            return null ;
        }

        int len = data.length;
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // high bits first, then low bits
            int halfByte = (data[i] >>> 4) & 0x0F;
            int halfCount = 0;
            // The body runs twice per byte, first the high nibble then the low one, so 0xAB gives
            // "ab" and 0x0F gives "0f", always two lowercase digits per byte.
            do {
                if ((0 <= halfByte) && (halfByte <= 9)) {
                    sb.append((char)('0' + halfByte));
                } else {
                    sb.append((char)('a' + (halfByte - 10)));
                }
                halfByte = data[i] & 0x0F;
            } while (halfCount++ < 1);
        }

        return sb.toString();
    }


    public static RequestManager instance() {
        return instance;
    }


    private class RequestData {
        URL url;
        String data;
        int timeout;

        // server response data
        byte[] responseData;

        /**
         * Holds the nonce of a signed request; unsigned requests leave it 0.
         */
        int randSeed;   // to valid response

        RequestListener listener;
    }

    private static RequestManager instance;

    private String _salt;

    private Context ctx;
    int _connId;

    private boolean mIgnoreHashCheck = false;

    private Thread workingThread = null;
    /**
     * Shared by every caller of the separate-thread mode and drained in order by the single worker
     * thread.
     */
    private ConcurrentLinkedQueue<RequestData> queue = new ConcurrentLinkedQueue<RequestData>();

}
