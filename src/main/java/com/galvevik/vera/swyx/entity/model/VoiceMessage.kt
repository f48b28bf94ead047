/*
 * Holds one voice message and its call details as Gson maps it from JSON, each field bound to its
 * JSON key by @SerializedName. Contact lookups and a photo URI are attached after parsing and
 * never come from the JSON.
 */
package com.galvevik.vera.swyx.entity.model

import android.net.Uri
import com.galvevik.vera.grid.phonebook.PhonebookContact
import com.galvevik.vera.swyx.entity.data.GroupsDto
import com.google.gson.annotations.SerializedName

data class VoiceMessage(
    @SerializedName("CallId")
    val callId: Int,
    @SerializedName("UserId")
    val userId: Int,
    @SerializedName("GroupId")
    val groupId: Int,
    @SerializedName("FileId")
    val fileId: String,
    @SerializedName("MimeType")
    val mimeType: String,
    @SerializedName("Seconds")
    val seconds: Int,
    @SerializedName("LastModified")
    val lastModified: String,
    @SerializedName("ViewedAt")
    val viewedAt: String?,
    @SerializedName("ViewedBy")
    val viewedBy: String?,
    @SerializedName("CallingNumber")
    val callingNumber: String,
    @SerializedName("CallingName")
    val callingName: String,
    @SerializedName("CalledNumber")
    val calledNumber: String,
    @SerializedName("CalledName")
    val calledName: String,
    @SerializedName("ConnectedNumber")
    val connectedNumber: String,
    @SerializedName("ConnectedName")
    val connectedName: String,
    @SerializedName("StartTime")
    val startTime: String,
    @SerializedName("EndTime")
    val endTime: String,
    @SerializedName("CallingNumberCanonical")
    val callingNumberCanonical: String,
    @SerializedName("CalledNumberCanonical")
    val calledNumberCanonical: String,
    @SerializedName("ConnectedNumberCanonical")
    val connectedNumberCanonical: String,
    @SerializedName("Transcription")
    val transcription: List<Int>?,
    @SerializedName("TranscriptionId")
    val transcriptionId: String?,
    @SerializedName("TranscriptionState")
    val transcriptionState: Int?,
    @Transient
    var employeeContact: EmployeeContact? = null,
    @Transient
    var phoneBookContact: PhonebookContact? = null,
    @Transient
    var groupContact: GroupsDto? = null
) {
    // Declared in the class body rather than the constructor, so it is left out of the data
    // class's equals, hashCode, toString and copy; a copy starts with this as null.
    var mPhotoUri: Uri? = null
}
