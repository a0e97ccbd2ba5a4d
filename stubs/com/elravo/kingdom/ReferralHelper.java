// Stand-in for the game's reports to the install-referral (ad attribution) trackers, which are
// not part of this build (ReferalIds.IsSupported is false for each): the events are only logged.
package com.elravo.kingdom;

public class ReferralHelper
{
	public static void ReportScreen(String screen)
	{
		IntLog.d("REF", "Screen: " + screen);
	}

	public static void OnTutorialComplete()
	{
		IntLog.d("REF", "Tutorial complete");
	}

	public static void OnLevelUpEvent(int level)
	{
		IntLog.d("REF", "Level up: " + level);
	}
}
