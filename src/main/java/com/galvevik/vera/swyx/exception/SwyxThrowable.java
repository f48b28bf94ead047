/*
 * A marker interface with no methods; here SwyxIOException and SwyxRuntimeException implement it.
 */
package com.galvevik.vera.swyx.exception;

public interface SwyxThrowable {
}
