package com.elravo.fzmobile.http;

public enum HttpResultType {
	/** The server answered 2xx. */
	OK,
	/** The server answered with another status. */
	ERROR
}
