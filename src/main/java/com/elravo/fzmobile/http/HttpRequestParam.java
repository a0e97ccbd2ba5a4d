/*
 * An immutable query parameter; HttpManager URL-encodes it and sends a null value as empty.
 */
package com.elravo.fzmobile.http;

public final class HttpRequestParam {
	private final String name;
	private final String value;

	public HttpRequestParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
