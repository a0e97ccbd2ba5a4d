/*
 * Checks the more-games window against an HTTPS test offer server. The reply lambda builds each
 * answer from the current json, copies the rand value of the request into it, and signs it, so the
 * window accepts it. The first request gets an error answer and must show the load-failure text.
 * The second gets a list of two games, of which only the one with latestBuild is kept. idleUntil
 * polls the main looper while the network reply arrives on another thread.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.kingdom.seventeenbullets.MoregamesWindow;
import com.elravo.kingdom.seventeenbullets.RequestManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The more-games window lists the games the offer server answers with. */
@RunWith(RobolectricTestRunner.class)
public class MoregamesWindowTest {
    /**
     * volatile because the test thread sets it while the server thread reads it in the reply
     * lambda.
     */
    private volatile String json;

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, and idles the main looper each time
        // so UI updates posted from the network thread get applied. The final assertion fails the
        // test if the condition never came true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void gamesAnswerFillsListErrorShowsFailure() throws Exception {
        SDLActivity activity = StartExample.start();
        activity.getSharedPreferences("MyCountry_flags", 0).edit().putInt("more_games", 1).commit();
        // The offer server (https) signs its answer and repeats the request's rand.
        try (TestServer server = TestServer.https("", "offer.publisher.example")) {
            server.reply = body -> {
                // The rand number sent in the request body replaces RAND in the answer, so the
                // answer repeats the request's rand as the window expects.
                String answer = json.replace("RAND", body.replaceAll("(?s).*rand=(\\d+).*", "$1"));
                // The hash is computed over the answer followed by the salt string, and the reply
                // is sent as "hash=<md5>&json=<answer>".
                return "hash=" + RequestManager.instance().calcMD5Hash(answer + "REQUEST_SALT_PLACEHOLDER")
                        + "&json=" + answer;
            };
            json = "{\"error\":3,\"msg\":\"no games\"}";
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            idleUntil(() -> dialog.findViewById(R.id.textView_failload).getVisibility() == View.VISIBLE);
            dialog.findViewById(R.id.but_close).performClick();
            assertTrue(!dialog.isShowing());

            json = "{\"rand\":\"RAND\",\"data\":[{\"package\":\"com.example.castle\",\"name\":\"Castle\","
                    + "\"desc\":\"Build it\",\"latestBuild\":3,\"iconUrl\":\"http://offer.publisher.example/i.png\"},"
                    + "{\"package\":\"com.example.fort\",\"name\":\"Fort\"}]}"; // no latestBuild: left out
            SDLMain.moreGamesRequest();
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog games = ShadowDialog.getLatestDialog();
            ListView list = (ListView) games.findViewById(R.id.listview);
            idleUntil(() -> list.getAdapter().getCount() == 1
                    && games.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
            View cell = list.getAdapter().getView(0, null, list);
            assertEquals("Castle", ((TextView) cell.findViewById(R.id.package_caption)).getText().toString());
            games.cancel(); // as the back key or a touch outside does
            // Cancelling, not only the close button, must clear the static visibility flag.
            assertFalse(MoregamesWindow.isVisible);
        }
    }
}
