package com.ixlalio.umc.grid.compose.viewmodel

/** One call queue on the profile's queue list: the user is logged in to it or not. */
data class QueueUiState(
    val id: String,
    val name: String?,
    val isLoggedIn: Boolean,
)
