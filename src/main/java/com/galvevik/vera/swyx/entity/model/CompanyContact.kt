/*
 * Adapts a Gson-parsed company directory entry to ContactItem, exposing its name and entry
 * reference as the interface's name and id.
 */
package com.galvevik.vera.swyx.entity.model

import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.google.gson.annotations.SerializedName

data class CompanyContact(
    @SerializedName("Hidden")
    val mIsHidden: String? = null,
    @SerializedName("DialNumber")
    val mDialNumber: String? = null,
    @SerializedName("Name")
    val mName: String? = null,
    @SerializedName("EntryReference")
    val mContactId: Long? = null,
    @SerializedName("SiteId")
    val mSiteId: Int? = null,
) : ContactItem {
    override val name: String?
        get() = mName

    /**
     * When mContactId is null, toString() returns the text "null", not a null id.
     */
    override val id: String
        get() = mContactId.toString()
}
