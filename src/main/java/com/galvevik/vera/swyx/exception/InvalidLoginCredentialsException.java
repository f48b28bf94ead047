/*
 * A checked DomainException created empty or wrapping a cause, with no message text added.
 */
package com.galvevik.vera.swyx.exception;

public class InvalidLoginCredentialsException extends DomainException {
	public InvalidLoginCredentialsException() {
	}

	public InvalidLoginCredentialsException(Throwable e) {
		super(e);
	}
}
