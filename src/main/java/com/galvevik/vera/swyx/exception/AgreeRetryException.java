/*
 * An unchecked exception built with no argument, a cause or a plain message, with no prefix added.
 */
package com.galvevik.vera.swyx.exception;

public class AgreeRetryException extends RuntimeException {
	public AgreeRetryException() {
	}

	public AgreeRetryException(Throwable e) {
		super(e);
	}
	
	public AgreeRetryException(String message) {
		super(message);
	}
}
