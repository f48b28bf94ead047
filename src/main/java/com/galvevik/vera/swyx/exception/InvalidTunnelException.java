/*
 * A checked DomainException created empty or wrapping a cause, with no message text added.
 */
package com.galvevik.vera.swyx.exception;

public class InvalidTunnelException extends DomainException {
	public InvalidTunnelException() {
	}

	public InvalidTunnelException(Throwable e) {
		super(e);
	}
}
