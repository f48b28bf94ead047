/*
 * Generic single-method supplier interface whose obtain returns a value of type T.
 */
package com.galvevik.vera.grid.security.commons

interface Obtain<T> {

    fun obtain() : T
}
