/*
 * Process-wide Compose state flag, initially true; writing it recomposes every composable that
 * reads it.
 */
@file:JvmName("ColigoProfileFragmentKt")

package com.ixlalio.umc.grid.compose.ui.fragments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

val progressBarEffect: MutableState<Boolean> = mutableStateOf(true)
