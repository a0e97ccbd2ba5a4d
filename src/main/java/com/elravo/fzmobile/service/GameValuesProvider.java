package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/**
 * The game's values that the Funzay service needs. It travels inside Settings, which the start
 * intent carries as a serializable extra.
 */
public interface GameValuesProvider extends Serializable {
	String getConsumerKey();

	String getConsumerSecret();

	String getCustomGcmSenderID();

	String getGameVersion();

	URI getHost();

	String getPlayerLevel();

	boolean isDebugMode();

	boolean isGcmEnabled();
}
