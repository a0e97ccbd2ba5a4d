/*
 * Callbacks the game implements to hear from the Funzay view; FzView calls each added observer on
 * show, on hide and for page messages.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * What the Funzay view tells the game.
 */
public interface FzObserver {
	void onShow();

	void onHide();

	void onOfferShow();

	void onOfferHide();

	PlayerInfo getPlayerInfo();

	void onNewsUpdate(int countNewNews);

	void onUserReward(String rewardSysName, int rewardValue);

	void onEventsCountChange(int eventsCount);

	void didReceiveUnknownJSMessage(String msg, String params);

	void onUserData(String data);
}
