package com.eltenix.core.data.consts;

/**
 * Tutorial events; the code is the metric code they are recorded under.
 */
public enum TutorialState {
	Completed("tc");

	private final String code;

	TutorialState(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
