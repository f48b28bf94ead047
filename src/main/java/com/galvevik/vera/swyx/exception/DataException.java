package com.galvevik.vera.swyx.exception;

/**
 * Base of the exceptions about the data of a request (access, argument, state, timeout).
 */
public class DataException extends DomainException {
	public DataException(String message) {
		super(message);
	}
}
