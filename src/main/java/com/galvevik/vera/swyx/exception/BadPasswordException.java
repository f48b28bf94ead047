/*
 * An unchecked exception created empty or wrapping a cause, and it adds no message text of its
 * own.
 */
package com.galvevik.vera.swyx.exception;

public class BadPasswordException extends RuntimeException {
	public BadPasswordException() {
	}

	public BadPasswordException(Throwable e) {
		super(e);
	}
}
