// Stand-in for the Facebook SDK's Request (the Facebook SDK is not available here): a Graph API
// call. Facebook's servers are not reachable from here, so every request completes with an error,
// delivered on the main thread as the SDK delivers its callbacks.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final String what;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.what = httpMethod + " " + graphPath;
        this.callback = callback;
    }

    public static void executeBatchAsync(Request... requests) {
        for (final Request request : requests) {
            Log.i("FacebookRequest", request.what + ": Facebook is not reachable");
            if (request.callback != null) {
                Session.post(new Runnable() {
                    public void run() {
                        request.callback.onCompleted(new Response(null,
                                new FacebookRequestError(request.what + ": Facebook is not reachable")));
                    }
                });
            }
        }
    }
}
