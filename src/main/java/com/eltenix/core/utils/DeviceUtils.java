package com.eltenix.core.utils;

public class DeviceUtils {
	
	/**
	 * @return seconds since 1970-01-01 UTC
	 */
	public static long getCurrentUnixTime() {
		return System.currentTimeMillis() / 1000L;
	}
}
