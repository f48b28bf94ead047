package com.ixlalio.umc.grid.compose.ui.fragments

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

/**
 * The token keeps PhoneNumber as the element type, so Gson does not fall back to generic maps.
 */
internal object PhoneNumbersTypeToken : TypeToken<List<PhoneNumber>>()
