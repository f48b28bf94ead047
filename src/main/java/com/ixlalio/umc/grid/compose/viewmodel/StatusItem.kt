/*
 * Pairs a numeric status id with its display name; equality compares both.
 */
package com.ixlalio.umc.grid.compose.viewmodel

data class StatusItem(val id: Int, val name: String)
