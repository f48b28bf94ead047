/*
 * Normalizes and compares phone numbers. resolvePhoneNumber leaves numbers starting with '+'
 * untouched. Otherwise it reads the user's country dialing code from the first profile emitted by
 * SwyxUserProfileManager and maps it to a region through the table below. For public sources only,
 * it then lets libphonenumber rewrite the number to E.164. areNumbersMatching compares numbers
 * loosely by their last six digits.
 */
package com.galvevik.vera.swyx.tools

import android.content.Context
import android.util.Log

import com.galvevik.vera.swyx.SwyxUserProfileManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object PhoneNumberHelper {
    private const val TAG = "PhoneNumberHelper"

    /*
    Region code to international dialing code.
     */
    private val countryDialingCodes = """
    AF = 93
    AL = 355
    DZ = 213
    AS = 1
    AD = 376
    AO = 244
    AI = 1
    AG = 1
    AR = 54
    AM = 374
    AW = 297
    AU = 61
    AT = 43
    AZ = 994
    BS = 1
    BH = 973
    BD = 880
    BB = 1
    BY = 375
    BE = 32
    BZ = 501
    BJ = 229
    BM = 1
    BT = 975
    BO = 591
    BA = 387
    BW = 267
    BR = 55
    BN = 673
    BG = 359
    BF = 226
    BI = 257
    KH = 855
    CM = 237
    CA = 1
    CV = 238
    KY = 1
    CF = 236
    TD = 235
    CL = 56
    CN = 86
    CO = 57
    KM = 269
    CG = 242
    CR = 506
    HR = 385
    CU = 53
    CY = 357
    CZ = 420
    DK = 45
    DJ = 253
    DM = 1
    DO = 1
    EC = 593
    EG = 20
    SV = 503
    GQ = 240
    ER = 291
    EE = 372
    SZ = 268
    ET = 251
    FJ = 679
    FI = 358
    FR = 33
    GA = 241
    GM = 220
    GE = 995
    DE = 49
    GH = 233
    GI = 350
    GR = 30
    GL = 299
    GD = 1
    GU = 1
    GT = 502
    GN = 224
    GW = 245
    GY = 592
    HT = 509
    HN = 504
    HK = 852
    HU = 36
    IS = 354
    IN = 91
    ID = 62
    IR = 98
    IQ = 964
    IE = 353
    IL = 972
    IT = 39
    JM = 1
    JP = 81
    JO = 962
    KZ = 7
    KE = 254
    KI = 686
    KP = 850
    KR = 82
    KW = 965
    KG = 996
    LA = 856
    LV = 371
    LB = 961
    LS = 266
    LR = 231
    LY = 218
    LI = 423
    LT = 370
    LU = 352
    MO = 853
    MK = 389
    MG = 261
    MW = 265
    MY = 60
    MV = 960
    ML = 223
    MT = 356
    MH = 692
    MR = 222
    MU = 230
    MX = 52
    FM = 691
    MD = 373
    MC = 377
    MN = 976
    ME = 382
    MA = 212
    MZ = 258
    MM = 95
    NA = 264
    NR = 674
    NP = 977
    NL = 31
    NZ = 64
    NI = 505
    NE = 227
    NG = 234
    NU = 683
    NF = 672
    MP = 1
    NO = 47
    OM = 968
    PK = 92
    PW = 680
    PA = 507
    PG = 675
    PY = 595
    PE = 51
    PH = 63
    PL = 48
    PT = 351
    PR = 1
    QA = 974
    RO = 40
    RU = 7
    RW = 250
    WS = 685
    SM = 378
    ST = 239
    SA = 966
    SN = 221
    RS = 381
    SC = 248
    SL = 232
    SG = 65
    SK = 421
    SI = 386
    SB = 677
    SO = 252
    ZA = 27
    SS = 211
    ES = 34
    LK = 94
    SD = 249
    SR = 597
    SE = 46
    CH = 41
    SY = 963
    TW = 886
    TJ = 992
    TZ = 255
    TH = 66
    TL = 670
    TG = 228
    TO = 676
    TT = 1
    TN = 216
    TR = 90
    TM = 993
    TV = 688
    UG = 256
    UA = 380
    AE = 971
    GB = 44
    US = 1
    UY = 598
    UZ = 998
    VU = 678
    VA = 379
    VE = 58
    VN = 84
    WF = 681
    YE = 967
    ZM = 260
    ZW = 263
""".trimIndent().split("\n").map {
        // Each table line is split on ' = ' into a region-to-code pair, so a line without that
        // separator would make split[1] throw when the object is first used.
        val split = it.split(" = ")
        Pair(split[0], split[1])
    }.toMap()

    /**
     * Many regions share a code, and associateBy keeps the last one listed, so '1' maps to 'US'
     * and '7' maps to 'RU'.
     */
    val dialingCodesToRegionCode = countryDialingCodes.entries.associateBy({ it.value }) { it.key }

    /**
     * Returns null for any code not in the table, including the fallback getCountryCode gives when
     * the profile has no country code.
     */
    fun getRegionCode(dialingCode: String) : String? {
        return dialingCodesToRegionCode[dialingCode]
    }

    /**
     * Example: '030 1234567' with profile country code '49' resolves region 'DE' and, when
     * publicSource is true, goes through convertToE164. With publicSource false the profile is
     * still read, but the number comes back as it was.
     */
    fun resolvePhoneNumber(context: Context, number: String, publicSource: Boolean = false): String {
        if (!isCanonicalNumber(number)) {
            val countryCode = getCountryCode(context)
            val regionCode = getRegionCode(countryCode) ?: ""

            Log.i(TAG, "countryCode :: $countryCode")
            Log.i(TAG, "areaCode :: $regionCode")

            if (publicSource) {
                return convertToE164(number, regionCode) ?: return ""
            }
        }

        return number
    }

    private fun isCanonicalNumber(number: String) = number.startsWith("+")

    /**
     * Returns E.164 text only for a number libphonenumber parses and judges valid for the region.
     * A blank or unsupported region, an invalid number or a NumberParseException all return the
     * input unchanged.
     */
    fun convertToE164(number: String, regionCode: String): String? {
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

        if (regionCode.isBlank() || !phoneUtil.supportedRegions.contains(regionCode)) {
            //No resource information, etc...
            return number
        }

        try {
            val e164phoneNumber: Phonenumber.PhoneNumber = phoneUtil.parse(
                number, regionCode
            )

            if (phoneUtil.isValidNumber(e164phoneNumber)) {
                return phoneUtil.format(e164phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            }
        } catch (e: NumberParseException) {
        }

        //Number should be in the canonical format.
        return number
    }

    /**
     * Blocks the calling thread until the profile flow emits, and first() throws
     * NoSuchElementException if the flow completes without emitting. A null profile, location or
     * country code yields an empty string.
     */
    private fun getCountryCode(context: Context) = runBlocking {
            val userProfileFlow = SwyxUserProfileManager.getUserProfile(context)
            val swyxUserProfile = userProfileFlow.first()
            return@runBlocking swyxUserProfile?.location?.countryCode ?: ""
    }

    /**
     * Example: '+49 30 123456' and '030/123456' reduce to '4930123456' and '030123456', share the
     * tail '123456', and so match. Numbers with fewer than six digits match only when their
     * strings are identical.
     */
    fun areNumbersMatching(number1: String, number2: String): Boolean {
        if (number1 == number2) {
            return true
        }

        val cleanNumber1 = removeNonNumericChars(number1)
        val cleanNumber2 = removeNonNumericChars(number2)

        if (cleanNumber1.length < 6 || cleanNumber2.length < 6) {
            return false
        }

        return cleanNumber1.takeLast(6) == cleanNumber2.takeLast(6)
    }

    /**
     * Char.isDigit also keeps non-ASCII Unicode digits.
     */
    private fun removeNonNumericChars(s: String) : String = buildString {
        for (c in s) {
            if (c.isDigit()) {
                append(c)
            }
        }
    }
}
