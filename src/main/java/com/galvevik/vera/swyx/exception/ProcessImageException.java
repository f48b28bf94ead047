/*
 * A checked DomainException that can only be built around a cause.
 */
package com.galvevik.vera.swyx.exception;

public class ProcessImageException extends DomainException {

	public ProcessImageException(Throwable cause)
	{
		super(cause);
	}

}
