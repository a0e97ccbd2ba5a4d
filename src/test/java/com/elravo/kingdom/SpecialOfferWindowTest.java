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

import com.elravo.kingdom.seventeenbullets.RequestManager;
import com.seventeenbullets.offerwall.OfferObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The special offer window: it fetches the offer's icon, and its download button opens the app's page. */
@RunWith(RobolectricTestRunner.class)
public class SpecialOfferWindowTest {
    @Test
    public void iconIsFetchedAndDownloadOpensAppUrl() throws Exception {
        SDLActivity activity = H3Start.start();
        OfferObj offer = new OfferObj();
        offer.iconURL = "http://offer.publisher.example/icon.png";
        offer.windowTitle = "Special offer";
        offer.appURL = "market://details?id=com.example.game";
        try (TestServer server = new TestServer("not an image")) {
            new RequestManager(activity); // the window fetches through the more games window's RequestManager
            new SpecialOfferWindow(offer);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ImageView icon = (ImageView) dialog.findViewById(R.id.imageGame);
            for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(server.requests.get(0).startsWith("GET offer.publisher.example/icon.png?"));
            assertNotNull(icon.getDrawable());
            assertEquals("Special offer", ((TextView) dialog.findViewById(R.id.offerTitle)).getText().toString());
            dialog.findViewById(R.id.button_download).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(offer.appURL, intent.getDataString());
        assertFalse(SpecialOfferWindow.shown);
    }
}
