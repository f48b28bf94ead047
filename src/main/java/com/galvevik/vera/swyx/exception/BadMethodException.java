/*
 * An unchecked exception whose message always starts with a fixed 405 text, and the one-argument
 * form adds the caller's text after its colon.
 */
package com.galvevik.vera.swyx.exception;

public class BadMethodException extends RuntimeException {
	private static final String MSG = "Bad reguest (405), might be because trying to do rest calls without remote connector: ";
	
	public BadMethodException() {
		super(MSG);
	}

	public BadMethodException(String msg) {
		super(MSG + msg);
	}
}
