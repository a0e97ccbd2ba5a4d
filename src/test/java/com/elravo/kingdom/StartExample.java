package com.elravo.kingdom;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: runs SDLActivity in Robolectric, the host, and plays the host's part only: it
 * creates the splash's and then the game's surface as Android would, idles the main looper, and
 * prints what the screen shows and what the engine stand-in was told.
 * Run it with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Launches the app and leaves it on the game surface with the engine thread done. */
    public static SDLActivity start() throws Exception {
        SDLActivity activity = Robolectric.buildActivity(SDLActivity.class).setup().get();
        surfaceCreated((SurfaceView) activity.findViewById(R.id.SurfaceView));
        // The engine thread puts the game surface up once the splash is over.
        for (int i = 0; i < 500 && SDLActivity.mSurface == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        surfaceCreated(SDLActivity.mSurface);
        activity.mSDLThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What Android does when a surface comes up: created, then changed to the screen's size. */
    static void surfaceCreated(SurfaceView view) {
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 800, 480);
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
        }
    }

    static String describe(View view) {
        String text = view.getClass().getSimpleName();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                text += (i == 0 ? " [" : ", ") + describe(group.getChildAt(i)) + (i == group.getChildCount() - 1 ? "]" : "");
        }
        return text;
    }

    @Test
    public void run() throws Exception {
        EngineLog.clear();
        SDLActivity activity = start();
        System.out.println("Screen: " + describe(activity.findViewById(android.R.id.content)));
        System.out.println("Engine was told:");
        for (String line : EngineLog.lines())
            System.out.println("  " + line);
    }
}
