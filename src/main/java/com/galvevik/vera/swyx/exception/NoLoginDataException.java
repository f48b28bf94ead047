/*
 * A checked DomainException with only the implicit no-argument constructor, so it carries no
 * message.
 */
package com.galvevik.vera.swyx.exception;

public class NoLoginDataException extends DomainException {
}
