/*
 * Declares an empty class Operation that has no members or state.
 */
package com.galvevik.vera.swyx.entity

class Operation
