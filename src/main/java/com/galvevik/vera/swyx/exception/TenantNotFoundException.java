/*
 * A checked DomainException created empty or wrapping a cause, with no message text added.
 */
package com.galvevik.vera.swyx.exception;

public class TenantNotFoundException extends DomainException {
	public TenantNotFoundException() {
	}

	public TenantNotFoundException(Throwable e) {
		super(e);
	}
}
