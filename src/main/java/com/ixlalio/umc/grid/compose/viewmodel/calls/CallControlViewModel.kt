package com.ixlalio.umc.grid.compose.viewmodel.calls

/**
 * Declared as a Long so comparisons with Long time values need no conversion.
 */
private const val MIN_BANNER_DURATION = 5000L
