/*
 * Type token holding List<PhoneNumber> so Gson sees the element type.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

internal class GetPhoneContactNumberPhoneNumbersType : TypeToken<List<PhoneNumber>>()
