/*
 * Gson TypeToken capturing List<Map<String, String>> so generics survive deserialization.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import com.google.gson.reflect.TypeToken

internal object ContactNumbersTypeToken : TypeToken<List<Map<String, String>>>()
