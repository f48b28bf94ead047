/*
 * An unchecked exception whose message is the fixed 400 prefix, optionally followed by the
 * caller's text.
 */
package com.galvevik.vera.swyx.exception;

public class BadRequestException extends RuntimeException {
	private static final String MSG = "Bad request (400): ";
	
	public BadRequestException() {
		super(MSG);
	}

	public BadRequestException(String msg) {
		super(MSG + msg);
	}
}
