/*
 * An unchecked exception with one constructor and a fixed message; it takes neither a cause nor
 * caller text.
 */
package com.galvevik.vera.swyx.exception;

public class NoContactSourceException extends RuntimeException {
	private static final String MSG = "No sources when using getContactsFiltered on db API";

	public NoContactSourceException() {
		super(MSG);
	}
}
