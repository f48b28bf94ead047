/*
 * Gson TypeToken with the same List<PhoneNumber?>? type as RecentCallListPhoneNumbersType.
 */
package com.ixlalio.umc.swyx.viewmodel

import com.ixlalio.umc.calls.models.PhoneNumber
import com.google.gson.reflect.TypeToken

class RecentCallListPhoneNumbersType2: TypeToken<List<PhoneNumber?>?>()
