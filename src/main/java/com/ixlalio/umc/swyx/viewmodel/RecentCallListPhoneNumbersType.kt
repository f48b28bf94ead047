/*
 * Gson TypeToken subclass keeping the generic List<PhoneNumber?>? type for parsing.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

class RecentCallListPhoneNumbersType: TypeToken<List<PhoneNumber?>?>()
