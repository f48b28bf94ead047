/*
 * A SwyxIOException, and so an IOException, whose message always starts with a fixed network text,
 * followed by any text the caller gives.
 */
package com.galvevik.vera.swyx.exception;

public class NoNetworkConnectionException extends SwyxIOException {
	private static final String MSG = "Network connection not available. ";
	
	public NoNetworkConnectionException() {
		super(MSG);
	}

	public NoNetworkConnectionException(String msg) {
		super(MSG + msg);
	}
}
