/*
 * A checked DomainException built empty, from a cause or from a message, which it passes on
 * unchanged.
 */
package com.galvevik.vera.swyx.exception;

public class ParsingException extends DomainException {
	public ParsingException() {
	}

	public ParsingException(Throwable e) {
		super(e);
	}
	
	public ParsingException(String message) {super(message);}
}
