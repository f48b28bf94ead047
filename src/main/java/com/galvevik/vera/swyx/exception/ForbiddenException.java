/*
 * An unchecked exception with one constructor, so its message is always the fixed 403 text.
 */
package com.galvevik.vera.swyx.exception;

public class ForbiddenException extends RuntimeException {
	private static final String MSG = "Forbidden request (403): ";
	
	public ForbiddenException() {
		super(MSG);
	}
}
