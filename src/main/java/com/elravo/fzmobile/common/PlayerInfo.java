package com.elravo.fzmobile.common;

/**
 * What an observer tells the Funzay view about the player; FzObserver.getPlayerInfo may answer
 * null when the game has nothing to tell.
 */
public class PlayerInfo {
}
