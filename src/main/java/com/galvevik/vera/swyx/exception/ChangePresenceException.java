/*
 * A checked DomainException that only takes a message, which it passes on unchanged.
 */
package com.galvevik.vera.swyx.exception;

public class ChangePresenceException extends DomainException {
	public ChangePresenceException(String message) {
		super(message);
	}
}
