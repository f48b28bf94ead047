/*
 * Extends Throwable directly rather than Exception, so a catch for Exception misses it; its
 * message is fixed.
 */
package com.galvevik.vera.swyx.exception;

public class NoUserInfoException extends Throwable {
	private static final String MSG = "There was a problem receiving user info from server";

	public NoUserInfoException() {
		super(MSG);
	}
}
