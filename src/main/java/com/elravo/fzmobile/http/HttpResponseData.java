/*
 * The outcome HttpManager returns: OK for 2xx, else ERROR, plus the status code and the body (""
 * when there is none).
 */
package com.elravo.fzmobile.http;

public final class HttpResponseData {
	public final HttpResultType result;
	public final int returnCode;
	public final String response;

	public HttpResponseData(HttpResultType result, int returnCode, String response) {
		this.result = result;
		this.returnCode = returnCode;
		this.response = response;
	}
}
