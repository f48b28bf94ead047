/*
 * A checked exception that extends Exception directly, not DomainException, and shares its simple
 * name with java.util.concurrent.TimeoutException, so imports decide which one is meant.
 */
package com.galvevik.vera.swyx.exception;

public class TimeoutException extends Exception {
	public TimeoutException() {
	}
	
	public TimeoutException(Throwable e) {
		super(e);
	}
	
	public TimeoutException(String message) {
		super(message);
	}
}
