/*
 * A checked DomainException that only takes a message, which it passes on unchanged.
 */
package com.galvevik.vera.swyx.exception;

public class InconsistentSipFlowException extends DomainException {
	public InconsistentSipFlowException(String message) {
		super(message);
	}
}
