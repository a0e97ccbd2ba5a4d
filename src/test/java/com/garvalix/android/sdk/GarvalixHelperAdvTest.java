/*
 * Checks that GarvalixHelperAdv.reportDownload sends its download report only once. The first call
 * leaves a garvalixDownloadReported file in the app's files directory, and the second call with
 * the same id then sends nothing.
 */
package com.garvalix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elravo.kingdom.TestServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvalixHelperAdvTest {

    @Test
    public void reportDownloadReportsOnceThenTheMarkerFileStopsIt() throws Exception {
        try (TestServer s = TestServer.https("OK", "action.garvalix.com")) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GarvalixHelperAdv.reportDownload(activity, "svc7");
            GarvalixHelperAdv.reportDownload(activity, "svc7");

            assertEquals(1, s.requests.size());
            // The single request is a GET to the root with e=4, t set to the id passed in, and c a
            // 36-character run of lowercase hex digits and dashes.
            assertTrue(s.requests.get(0), s.requests.get(0).matches("GET action.garvalix.com/\\?e=4&t=svc7&c=[0-9a-f-]{36}"));
            assertTrue(new File(activity.getFilesDir(), "garvalixDownloadReported").exists());
        }
    }
}
