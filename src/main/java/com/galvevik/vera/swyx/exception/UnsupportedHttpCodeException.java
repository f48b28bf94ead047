/*
 * An unchecked exception whose message joins the fixed prefix, the code and, when given, " - "
 * plus the ErrorResponse; for example, code 500 alone gives "Unsupported Http Code:500".
 */
package com.galvevik.vera.swyx.exception;

import com.galvevik.vera.swyx.entity.model.ErrorResponse;

public class UnsupportedHttpCodeException extends RuntimeException {
	private static final String MSG = "Unsupported Http Code:";
	
	public UnsupportedHttpCodeException(int code, ErrorResponse errorResponse) {
		super(MSG + code + " - " + errorResponse);
	}

	public UnsupportedHttpCodeException(int code) {
		super(MSG + code);
	}
}
