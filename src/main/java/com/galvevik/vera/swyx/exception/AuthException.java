/*
 * An unchecked exception whose message is a fixed prefix plus either the given string or the
 * ErrorResponse joined by concatenation, so a null response shows as "null".
 */
package com.galvevik.vera.swyx.exception;

import com.galvevik.vera.swyx.entity.model.ErrorResponse;

public class AuthException extends RuntimeException {
	private static final String MSG = "Auth (401, 405, ConnectException) exception: ";

	public AuthException(ErrorResponse errorResponse) {
		super(MSG + errorResponse);
	}

	public AuthException(String error) {
		super(MSG + error);
	}
}
