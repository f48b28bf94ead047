/*
 * A DataException whose message always starts with "Invalid argument. ", followed by any text the
 * caller gives.
 */
package com.galvevik.vera.swyx.exception;

public class InvalidArgumentException extends DataException {
	private static final String MSG = "Invalid argument. ";
	
	public InvalidArgumentException() {
		super(MSG);
	}

	public InvalidArgumentException(String msg) {
		super(MSG + msg);
	}
}
