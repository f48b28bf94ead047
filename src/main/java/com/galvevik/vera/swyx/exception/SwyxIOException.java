/*
 * An IOException that also implements the SwyxThrowable marker, so callers can catch it as an
 * IOException or recognise it through that interface.
 */
package com.galvevik.vera.swyx.exception;

import java.io.IOException;

public class SwyxIOException extends IOException implements SwyxThrowable {
	public SwyxIOException() {
		super();
	}

	public SwyxIOException(String msg) {
		super(msg);
	}

	public SwyxIOException(Throwable e) {
		super(e);
	}
}
