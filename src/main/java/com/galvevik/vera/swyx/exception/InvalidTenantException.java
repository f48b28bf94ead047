/*
 * A checked DomainException created empty or wrapping a cause, with no message text added.
 */
package com.galvevik.vera.swyx.exception;

public class InvalidTenantException extends DomainException {
	public InvalidTenantException() {
	}

	public InvalidTenantException(Throwable e) {
		super(e);
	}
}
