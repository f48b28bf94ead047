package com.ixlalio.umc.swyx.fragment

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

/**
 * A [TypeToken] for a list of [PhoneNumber].
 */
class PhoneNumberListType : TypeToken<List<PhoneNumber>>()
