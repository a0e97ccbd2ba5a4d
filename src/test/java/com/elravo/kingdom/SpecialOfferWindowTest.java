/*
 * Turns on the offerwall flag, opens the special offer window through SDLMain.showOffers, and
 * idles the main looper so the dialog appears. It then checks that the icon is requested from the
 * test server and set, and that the title matches the offer. Clicking download must start a view
 * intent for the offer's app URL and leave SpecialOfferWindow.shown false.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.seventeenbullets.offerwall.OfferObj;
import com.seventeenbullets.offerwall.OfferWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The special offer window: it fetches the offer's icon, and its download button opens the app's page. */
@RunWith(RobolectricTestRunner.class)
public class SpecialOfferWindowTest {
    @Test
    public void iconIsFetchedAndDownloadOpensAppUrl() throws Exception {
        SDLActivity activity = StartExample.start();
        activity.getSharedPreferences("MyCountry_flags", 0).edit().putInt("offerwall_enable", 1).commit();
        OfferObj offer = OfferWall.getOffer();
        // The server answers a body that is not an image, and the icon is still expected to end up
        // with a drawable.
        try (TestServer server = new TestServer("not an image")) {
            SDLMain.showOffers();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ImageView icon = (ImageView) dialog.findViewById(R.id.imageGame);
            // Polls up to 500 times, 10 ms apart, idling the main looper each time so the icon set
            // from the fetch can run.
            for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(server.requests.get(0).startsWith("GET " + offer.iconURL.substring(7) + "?"));
            assertNotNull(icon.getDrawable());
            assertEquals(offer.windowTitle, ((TextView) dialog.findViewById(R.id.offerTitle)).getText().toString());
            dialog.findViewById(R.id.button_download).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(offer.appURL, intent.getDataString());
        assertFalse(SpecialOfferWindow.shown);
    }
}
