/*
 * Models a full user profile as Gson parses it, nesting the tenant, feature profile, forwarding,
 * call, CTI, chat, fax, presence and remote inquiry DTOs alongside lists of groups, numbers and
 * favorites. All fields are nullable and default to null, so callers must handle absent sections.
 * The one derived value, userExtension, scans the numbers list to pick an internal extension.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class SwyxProfileDTO {
    @SerializedName("UserId")
    val loginUserId: Int? = null

    @SerializedName("Name")
    val name: String? = null

    @SerializedName("EmailAddress")
    val emailAddress: String? = null

    @SerializedName("UniquePrincipalName")
    val uniquePrincipalName: String? = null

    @SerializedName("Comment")
    val comment: String? = null

    @SerializedName("IsLocked")
    val isIsLocked: Boolean? = null

    @SerializedName("MessagingSystem")
    val messagingSystem: Int? = null

    @SerializedName("Tenant")
    val tenant: TenantDto? = null

    @SerializedName("FeatureProfile")
    val featureProfile: FeatureProfileDto? = null

    /**
     * Private with no accessor, so only reflection such as Gson's reaches it.
     */
    @SerializedName("ForwardingConfiguration")
    private var forwardingConfiguration: ForwardingConfigurationDto? = null

    @SerializedName("CallConfiguration")
    val callConfiguration: CallConfigurationDto? = null

    @SerializedName("CtiConfiguration")
    val mCtiConfiguration: CtiConfigurationDto? = null

    @SerializedName("Groups")
    val groups: List<GroupsDto>? = null

    @SerializedName("Numbers")
    val numbers: List<NumbersDto>? = null

    @SerializedName("Location")
    val location: LocationDto? = null

    @SerializedName("Favorites")
    val favorites: List<FavoriteDto>? = null

    @SerializedName("ChatConfiguration")
    var chatConfiguration: ChatConfigurationDto? = null

    @SerializedName("FaxConfiguration")
    val faxConfiguration: FaxConfigurationDto? = null

    @SerializedName("PresenceConfiguration")
    val presenceConfiguration: PresenceConfigurationDto? = null

    @SerializedName("RemoteInquiryConfiguration")
    val remoteInquiryConfiguration: RemoteInquiryConfigurationDto? = null

    @SerializedName("EnabledPermissions")
    val enabledPermissions: List<Int>? = null

    /**
     * Internal number of the last entry in [numbers] that has one.
     */
    val userExtension: String?
        get() {
            // Starts as null, so the result is null in three cases: a null list, an empty list, or
            // a list whose entries all lack an internal number.
            var extension: String? = null

            if (!numbers.isNullOrEmpty()) {
                // Later matches overwrite earlier ones: for internal numbers "100", none and
                // "200", the result is "200".
                for (number in numbers!!) {
                    if (number.internalNumber != null) {
                        extension = number.internalNumber
                    }
                }
            }
            return extension
        }
}
