/*
 * Declares a broadcast receiver reached through one lazily created shared instance. It holds
 * static threshold settings for temperature and frame rate, plus enabled, paused and registration
 * flags for each instance.
 */
package com.elravo.kingdom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MCBatteryManager extends BroadcastReceiver
{
    public static int mCriticalTemperature = 380;
    public static int mLowTemperature = 350;

    public static int mFPS15 = 65;
    public static int mFPS20 = 50;

    protected static MCBatteryManager mInstance = null;

    protected int mCapNow = 0;
    protected boolean mIsEnabled = false;
    protected boolean mIsPaused = true;
    protected boolean mIsRegistered = false;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MCBatteryManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MCBatteryManager();
        }
        return mInstance;
    }

    public void SetEnabled(boolean is_enabled)
    {
    }

    public void SetPaused(boolean is_paused)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
