/*
 * A DataException with a single constructor, so its message is always "Connection timeout".
 */
package com.galvevik.vera.swyx.exception;

public class ConnectionTimeoutException extends DataException {
	public ConnectionTimeoutException() {
		super("Connection timeout");
	}
}
