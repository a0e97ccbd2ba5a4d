package com.elravo.kingdom;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's loading steps (mcLoadStep) are kept in the "CrashStats" settings as they come. A
 * start that finds a step there knows that the one before it stopped while loading, at that step.
 */
public class CrashStats
{
	// The step the previous start stopped at while loading, 0 if it did not.
	public static int mLastLoadStep = 0;

	public static void GameBeforeInit()
	{
		SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("CrashStats", Context.MODE_PRIVATE);
		mLastLoadStep = prefs.getInt("load_step", 0);
		if (mLastLoadStep != 0)
			IntLog.d("MC_dev", "CrashStats: the last start stopped while loading at step " + mLastLoadStep);
		LoadStepNow(0);
	}

	public static void LoadStepNow(int step)
	{
		SDLActivity.mSingleton.getSharedPreferences("CrashStats", Context.MODE_PRIVATE).edit().putInt("load_step", step).commit();
	}
}
