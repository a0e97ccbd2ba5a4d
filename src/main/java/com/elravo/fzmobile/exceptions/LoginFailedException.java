package com.elravo.fzmobile.exceptions;

/**
 * Thrown when the login to the Funzay server fails.
 */
public class LoginFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoginFailedException(String message) {
		super(message);
	}
}
