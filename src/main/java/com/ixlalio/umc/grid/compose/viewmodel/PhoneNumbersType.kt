/*
 * Gson type token that keeps the generic List<PhoneNumber> type, which erasure would otherwise
 * lose.
 */
package com.ixlalio.umc.grid.compose.viewmodel

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

class PhoneNumbersType : TypeToken<List<PhoneNumber>>()
