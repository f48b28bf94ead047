/*
 * A checked DomainException created empty or wrapping a cause, with no message text added.
 */
package com.galvevik.vera.swyx.exception;

public class IncompleteLoginDataException extends DomainException {
	public IncompleteLoginDataException() {
	}

	public IncompleteLoginDataException(Throwable e) {
		super(e);
	}
}
