/*
 * Sends EventCall an INSTALL_REFERRER intent. The engine's referral getter goes from empty to the
 * referrer text, which also shows up as referral_id in the device registration string.
 */
package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The install referral the store hands over reaches the engine's referral calls. */
@RunWith(RobolectricTestRunner.class)
public class EventCallTest {

    @Test
    public void storedReferralIsRead() throws Exception {
        SDLActivity activity = StartExample.start();
        // Before any referral the getter gives an empty string, not null.
        assertEquals("", SDLMain.jni_getReferral());
        new EventCall().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friend"));
        assertEquals("utm_source=friend", SDLMain.jni_getReferral());
        assertTrue(SDLMain.jni_getDeviceRegInfo().contains("&referral_id=utm_source=friend&"));
    }
}
