/*
 * An unchecked exception with one constructor and the fixed message "Unsupported retry policy."
 */
package com.galvevik.vera.swyx.exception;

public class UnsupportedRetryPolicy extends RuntimeException {

	private static final String MSG = "Unsupported retry policy.";
	
	public UnsupportedRetryPolicy() {
		super(MSG);
	}
}
