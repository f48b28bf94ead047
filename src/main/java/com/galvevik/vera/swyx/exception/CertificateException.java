/*
 * A checked DomainException; built empty it carries the message "SSL Exception", otherwise it
 * wraps a cause.
 */
package com.galvevik.vera.swyx.exception;

public class CertificateException extends DomainException {
	public CertificateException() {
		super("SSL Exception");
	}

	public CertificateException(Throwable e) {
		super(e);
	}
}
