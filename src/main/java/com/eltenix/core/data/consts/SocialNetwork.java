package com.eltenix.core.data.consts;

/**
 * Social networks the player connects to; the code is the metric code the connection is recorded
 * under.
 */
public enum SocialNetwork {
	Facebook("fb"),
	Twitter("tw"),
	GooglePlus("gp");

	private final String code;

	SocialNetwork(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
