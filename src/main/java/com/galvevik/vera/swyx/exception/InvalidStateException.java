/*
 * A DataException whose message always starts with "Invalid State. ", followed by any text the
 * caller gives.
 */
package com.galvevik.vera.swyx.exception;

public class InvalidStateException extends DataException {
	private static final String MSG = "Invalid State. ";

	public InvalidStateException() {
		super(MSG);
	}

	public InvalidStateException(String msg) {
		super(MSG + msg);
	}
}
