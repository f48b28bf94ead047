package com.galvevik.vera.swyx.entity.model

import android.net.Uri
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.google.gson.annotations.SerializedName

/**
 * Object contains information about recent call
 */
data class RecentCall(
    @SerializedName("CallId") val mCallId: Int? = null,
    @SerializedName("CalledName") val mCalledName: String? = null,
    @SerializedName("CalledNumber") val mCalledNumber: String? = null,
    @SerializedName("CallingName") val mCallingName: String? = null,
    @SerializedName("CallingNumber") val mCallingNumber: String? = null,
    @SerializedName("ConnectedName") val mConnectedName: String? = null,
    @SerializedName("ConnectedNumber") val mConnectedNumber: String? = null,
    @SerializedName("Direction") val mDirection: Int? = -1,
    @SerializedName("EndTime") val mEndTime: String? = null,
    @SerializedName("FileSize") val mFileSize: Int? = null,
    @SerializedName("FileUri") val mFileUri: String? = null,
    @SerializedName("StartTime") val mStartTime: String? = null,
    @SerializedName("State") val mState: Int? = -1,
    @SerializedName("TenantId") val mTenantId: Int? = null,
    @SerializedName("Type") val mType: Int? = null,
    @SerializedName("UserId") val mUserId: Int? = null,
    @SerializedName("ViewedAt") val mViewedAt: String? = null,
    @SerializedName("ViewedBy") val mViewedBy: String? = null,

    // transient fields, not serialized
    @Transient var mPhotoUri: Uri? = null,
    // contact meta info
    @Transient var employeeContact: EmployeeContact? = null,
    @Transient var companyContact: CompanyContact? = null,
    @Transient var phoneBookContact: PhonebookContact? = null,
    @Transient var groupContact: GroupsDto? = null
)
