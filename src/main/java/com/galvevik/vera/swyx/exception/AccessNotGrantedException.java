/*
 * A DataException whose message always starts with "Access not granted. ", followed by any text
 * the caller gives.
 */
package com.galvevik.vera.swyx.exception;

public class AccessNotGrantedException extends DataException {
	private static final String MSG = "Access not granted. ";
	
	public AccessNotGrantedException() {
		super(MSG);
	}

	public AccessNotGrantedException(String msg) {
		super(MSG + msg);
	}
}
