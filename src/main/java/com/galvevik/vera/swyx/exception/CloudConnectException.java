/*
 * An unchecked exception whose message always begins with a fixed login prefix, followed by any
 * error text given.
 */
package com.galvevik.vera.swyx.exception;

public class CloudConnectException extends RuntimeException {
	private static final String MSG = "ConnectException exception at login: ";

	public CloudConnectException(String error) {
		super(MSG + error);
	}

	public CloudConnectException() {
		super(MSG);
	}
}
