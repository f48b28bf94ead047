/*
 * Two-way transform: encrypt maps IN to OUT, and decrypt maps OUT back to IN.
 */
package com.galvevik.vera.grid.security

interface Encryption<IN : Any, OUT : Any> {

    fun encrypt(data: IN): OUT
    fun decrypt(source: OUT): IN
}
