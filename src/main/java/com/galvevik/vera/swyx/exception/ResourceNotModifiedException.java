/*
 * An unchecked exception whose message is the fixed 304 prefix, optionally followed by the
 * caller's text.
 */
package com.galvevik.vera.swyx.exception;

public class ResourceNotModifiedException extends RuntimeException {
	private static final String MSG = "Resource not modified (304): ";
	
	public ResourceNotModifiedException() {
		super(MSG);
	}

	public ResourceNotModifiedException(String msg) {
		super(MSG + msg);
	}
}
