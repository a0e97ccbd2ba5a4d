/*
 * An immutable header name and value; HttpManager adds it with addRequestProperty, so repeated
 * names accumulate.
 */
package com.elravo.fzmobile.http;

public final class HttpRequestHeader {
	private final String name;
	private final String value;

	public HttpRequestHeader(String name, String value) {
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
