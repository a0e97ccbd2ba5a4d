package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;
import java.net.URI;

/**
 * The game's settings handed to the Funzay service in its start intent.
 */
public class Settings implements Serializable {
	private static final long serialVersionUID = 1L;

	private final GameValuesProvider gameValuesProvider;

	public Settings(GameValuesProvider gameValuesProvider) {
		this.gameValuesProvider = gameValuesProvider;
	}

	public GameValuesProvider getGameValuesProvider() {
		return gameValuesProvider;
	}

	public URI getHost() {
		return gameValuesProvider.getHost();
	}
}
