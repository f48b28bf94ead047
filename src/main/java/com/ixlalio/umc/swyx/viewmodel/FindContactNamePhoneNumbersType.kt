/*
 * Captures the generic List<PhoneNumber> type so Gson keeps it despite erasure.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

internal class FindContactNamePhoneNumbersType : TypeToken<List<PhoneNumber>>()
