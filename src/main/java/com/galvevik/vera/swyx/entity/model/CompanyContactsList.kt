/*
 * Holds one Gson-parsed global phonebook payload: the company contacts, the reference ids removed
 * from it, and a timestamp.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

data class CompanyContactsList (

        @SerializedName("GlobalPhonebookEntries")
        val mPhonebookList: List<CompanyContact> = ArrayList(),

        @SerializedName("RemovedGlobalPhonebookEntryReferenceIds")
        val mRemoveIds: List<Long>? = null,

        @SerializedName("Timstamp")
        val mTimestamp: Long? = null

)
