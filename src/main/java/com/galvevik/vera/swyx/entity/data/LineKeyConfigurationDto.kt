/*
 * Describes one line key entry parsed by Gson: its label and index, incoming and outgoing
 * extensions, several behavior flags, its own id and a wrap-up timeout. Every field is private and
 * nullable.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class LineKeyConfigurationDto {
    @SerializedName("Label")
    private var label: String? = null

    @SerializedName("Index")
    private var index: Int? = null

    /**
     * The JSON key is spelled ExtensionsIncomming, and Gson matches this annotation string, not
     * the property name.
     */
    @SerializedName("ExtensionsIncomming")
    private var extensionsIncoming: String? = null

    @SerializedName("ExtensionOutgoing")
    private var extensionOutgoing: String? = null

    @SerializedName("Disabled")
    private var disabled: Boolean? = null

    @SerializedName("IsDefault")
    private var isDefault: Boolean? = null

    @SerializedName("IsOutgoingCallAllowed")
    private var isOutgoingCallAllowed: Boolean? = null

    @SerializedName("IsDialNumberHidden")
    private var isDialNumberHidden: Boolean? = null

    @SerializedName("IsWrapUpTimeEnabled")
    private var isWrapUpTimeEnabled: Boolean? = null

    @SerializedName("LineKeyConfigurationId")
    private var lineKeyConfigurationId: Int? = null

    @SerializedName("WrapUpTimeout")
    private var wrapUpTimeout: Int? = null

}
