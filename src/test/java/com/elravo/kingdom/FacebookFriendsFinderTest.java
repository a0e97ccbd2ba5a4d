/*
 * Checks how FacebookFriendsFinder hands a friends answer to an FFFListener that records each call
 * as result, success flag and fbid. With an fbid stored, the first answer reaches the listener
 * once, and a second answer and the request's later end add nothing. Without an fbid, the answer
 * is stored as fb_friends and the listener is called only when the request ends, with an empty
 * result, false and a null fbid.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friends list from Facebook, handed to the listener that asked for it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsFinderTest {
    private static final String ANSWER = "{\"data\":[{\"id\":\"7\"}]}";
    private final List<String> got = new ArrayList<String>();
    /**
     * Each call is recorded as one string, so the list shows both the count and the content of
     * calls.
     */
    private final FFFListener listener = (result, ok, fbid) -> got.add(result + " " + ok + " " + fbid);

    @Before
    public void setUp() throws Exception {
        StartExample.start();
    }

    @Test
    public void friendsAnswerReachesListenerOnce() {
        LocalSettings.SetSetting("fbid", "42");
        FacebookFriendsFinder.GetFriends(listener);
        new FacebookFriendsFinder().onComplete(ANSWER, null);
        // A second answer must not reach the listener again, as the single recorded entry shows.
        new FacebookFriendsFinder().onComplete(ANSWER, null);
        // The request's own end (Facebook is not reachable) finds no listener left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(ANSWER + " true 42"), got);
    }

    @Test
    public void withoutFbidAnswerIsKeptAndFailureReported() {
        FacebookFriendsFinder.GetFriends(listener);
        new FacebookFriendsFinder().onComplete(ANSWER, null);
        assertEquals(ANSWER, LocalSettings.GetSetting("fb_friends", null));
        assertTrue(got.isEmpty());
        // Idling the main looper runs the request's failure end, which is what reports to the
        // listener here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(" false null"), got);
    }
}
