/*
 * A checked DomainException with only the implicit constructor, so it carries neither a message
 * nor a cause.
 */
package com.galvevik.vera.swyx.exception;

public class PresenceConfigurationAlreadySynchronizedException extends DomainException {
}
