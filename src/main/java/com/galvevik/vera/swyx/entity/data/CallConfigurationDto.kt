/*
 * Holds call settings as Gson reads them, including a nested list of line key entries and a list
 * of intrusion number strings. All fields are private, so only reflection such as Gson's reaches
 * them.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class CallConfigurationDto {
    @SerializedName("IsOwnNumberSuppressed")
    private var isOwnNumberSuppressed: Boolean? = null

    @SerializedName("DefaultMediaEncryptionType")
    private var defaultMediaEncryptionType: Int? = null

    @SerializedName("IsRedialImmediatelyEnabled")
    private var isRedialImmediatelyEnabled: Boolean? = null

    @SerializedName("IsSecondCallEnabled")
    private var isSecondCallEnabled: Boolean? = null

    @SerializedName("LineKeyConfiguration")
    private var lineKeyConfigurations: List<LineKeyConfigurationDto>? = null

    @SerializedName("UserIntrusionNumbers")
    private var userIntrusionNumbers: List<String>? = null

}
