// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent; the analytics service
// is not reachable here): each event is written to the log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventId + " " + parameters);
    }
}
