package com.elravo.kingdom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A start knows the loading step the one before it stopped at, and no step once the game ran. */
@RunWith(RobolectricTestRunner.class)
public class CrashStatsTest {

    @Test
    public void nextStartKnowsStepOfCrashWhileLoading() throws Exception {
        StartExample.start();
        SDLMain.mcLoadStep(3);
        CrashStats.GameBeforeInit(); // the next start
        assertEquals(3, CrashStats.mLastLoadStep);

        SDLMain.mcLoadStep(4);
        SDLMain.Upgr_SetGameState(1);
        CrashStats.GameBeforeInit();
        assertEquals(0, CrashStats.mLastLoadStep);
    }
}
