/*
 * An unchecked exception created empty or wrapping a cause, with no message text added.
 */
package com.galvevik.vera.swyx.exception;

public class ExpiredPasswordException extends RuntimeException {

	public ExpiredPasswordException() {
		super();
	}

	public ExpiredPasswordException(Throwable e) {
		super(e);
	}
}
