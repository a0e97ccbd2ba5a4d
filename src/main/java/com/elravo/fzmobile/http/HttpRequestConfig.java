/*
 * Collects extra headers that HttpManager adds to a request in insertion order; getHeaders returns
 * the live list.
 */
package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * What a request sends beside its parameters.
 */
public final class HttpRequestConfig {
	private final List<HttpRequestHeader> headers = new ArrayList<HttpRequestHeader>();

	public void addHeader(HttpRequestHeader header) {
		headers.add(header);
	}

	public List<HttpRequestHeader> getHeaders() {
		return headers;
	}
}
