package com.ixlalio.umc.swyx.viewmodel

/**
 * The log tag is derived from the class name, so it follows renames.
 */
private val TAG: String = SwyxContactDetailsViewModel::class.java.simpleName
