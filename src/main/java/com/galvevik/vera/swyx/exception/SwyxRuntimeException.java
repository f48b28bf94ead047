/*
 * An unchecked exception marked with SwyxThrowable, built either empty or with a message.
 */
package com.galvevik.vera.swyx.exception;

public class SwyxRuntimeException extends RuntimeException implements SwyxThrowable {
	public SwyxRuntimeException() {
		super();
	}

	public SwyxRuntimeException(String msg) {
		super(msg);
	}
}
