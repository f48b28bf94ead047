/*
 * Models one employee as Gson maps it and exposes it as a ContactItem, with the name and a string
 * id taken from its fields.
 */
package com.galvevik.vera.swyx.entity.model

import com.galvevik.vera.utils.common.interfaces.ContactItem
import com.google.gson.annotations.SerializedName

data class EmployeeContact (
        @SerializedName("AllEmployeeNumbers")
        var numbers: List<ContactNumber>? = ArrayList(),

        @SerializedName("Bitmap")
        var bitmap: ContactBitmap? = null,

        @SerializedName("EmployeeId")
        val employeeId: Long,

        @SerializedName("Name")
        val displayName: String? = null,

        @SerializedName("Number")
        val number: String? = null,

        val presenceState: ContactPresenceState? = null,

        @SerializedName("SiteId")
        val siteId: Int? = null,

        @SerializedName("ChatUserId")
        val chatUserId: String? = null
) : ContactItem {
        override val name: String?
                get() = this.displayName

        /**
         * An employeeId of 42 yields the id "42".
         */
        override val id: String
                get() = this.employeeId.toString()
}
