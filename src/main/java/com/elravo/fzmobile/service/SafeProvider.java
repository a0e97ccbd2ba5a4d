/*
 * A snapshot of a GameValuesProvider: the constructor calls each getter once into final fields,
 * and each getter returns its field. As a class of this package, it can be serialized inside
 * Settings and read back even when the game's provider class would not load.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * A copy of a provider's values, taken once, that can be stored and read back without the game's
 * classes.
 */
public final class SafeProvider implements GameValuesProvider {
	/**
	 * A fixed UID lets a stored copy load after a rebuild, as long as the fields still match.
	 */
	private static final long serialVersionUID = 1L;

	private final String consumerKey;
	private final String consumerSecret;
	private final String customGcmSenderID;
	private final String gameVersion;
	private final URI host;
	private final String playerLevel;
	private final boolean debugMode;
	private final boolean gcmEnabled;

	/**
	 * A null provider throws NullPointerException. Values are copied here, so later changes to the
	 * provider are not seen.
	 */
	public SafeProvider(GameValuesProvider provider) {
		consumerKey = provider.getConsumerKey();
		consumerSecret = provider.getConsumerSecret();
		customGcmSenderID = provider.getCustomGcmSenderID();
		gameVersion = provider.getGameVersion();
		host = provider.getHost();
		playerLevel = provider.getPlayerLevel();
		debugMode = provider.isDebugMode();
		gcmEnabled = provider.isGcmEnabled();
	}

	@Override
	public String getConsumerKey() {
		return consumerKey;
	}

	@Override
	public String getConsumerSecret() {
		return consumerSecret;
	}

	@Override
	public String getCustomGcmSenderID() {
		return customGcmSenderID;
	}

	@Override
	public String getGameVersion() {
		return gameVersion;
	}

	@Override
	public URI getHost() {
		return host;
	}

	@Override
	public String getPlayerLevel() {
		return playerLevel;
	}

	@Override
	public boolean isDebugMode() {
		return debugMode;
	}

	@Override
	public boolean isGcmEnabled() {
		return gcmEnabled;
	}
}
