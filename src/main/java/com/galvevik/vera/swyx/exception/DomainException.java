/*
 * A checked base exception, extending Exception, that several exceptions here subclass; its
 * constructors pass through nothing, a cause or a message.
 */
package com.galvevik.vera.swyx.exception;

public class DomainException extends Exception {
	public DomainException() {
		super();
	}

	public DomainException(Throwable e) {
		super(e);
	}
	
	public DomainException(String message) {
		super(message);
	}
}
