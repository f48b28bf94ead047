/*
 * An unchecked exception built empty, from a cause or from a message, with no text prefixed.
 */
package com.galvevik.vera.swyx.exception;

public class BadServerNamePortException extends RuntimeException {
	public BadServerNamePortException() {
	}

	public BadServerNamePortException(Throwable e) {
		super(e);
	}
	
	public BadServerNamePortException(String message) {
		super(message);
	}
}
