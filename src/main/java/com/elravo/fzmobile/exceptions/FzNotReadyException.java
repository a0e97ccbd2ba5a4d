package com.elravo.fzmobile.exceptions;

/**
 * Thrown when Funzay data (such as the fzudid) is asked for before it is ready.
 */
public class FzNotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	public FzNotReadyException(String message) {
		super(message);
	}
}
