// Stand-in for the old Facebook SDK's com.facebook.android.AsyncFacebookRunner (the Facebook SDK is
// not available here): Graph API calls answered through a RequestListener. Facebook's servers are
// not reachable from here, so each request ends in onIOException, on the main thread.
package com.facebook.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public void request(final String graphPath, final RequestListener listener) {
        Log.i("FacebookRequest", "GET " + graphPath + ": Facebook is not reachable");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIOException(new IOException(graphPath + ": Facebook is not reachable"), null);
            }
        });
    }
}
