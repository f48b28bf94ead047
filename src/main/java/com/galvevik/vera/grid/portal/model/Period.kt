/*
 * Year and month pair held as plain Ints, with no range validation.
 */
package com.galvevik.vera.grid.portal.model

data class Period (
    val year: Int,
    val month: Int
)
