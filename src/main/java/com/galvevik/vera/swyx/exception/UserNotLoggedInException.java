/*
 * A checked DomainException that only takes a message, which it passes on unchanged.
 */
package com.galvevik.vera.swyx.exception;

public class UserNotLoggedInException extends DomainException {
    public UserNotLoggedInException(String message) {
        super(message);
    }
}
