/*
 * Describes a contact's picture file as Gson maps it: whether it is compressed, its file id and
 * name, and its last change time as text.
 */
package com.galvevik.vera.swyx.entity.model

import com.google.gson.annotations.SerializedName

class ContactBitmap (

        //If The file is reduced
        @SerializedName("Compressed")
        var compressed: Boolean? = null,

        @SerializedName("FileId")
        val fileId: String? = null,

        @SerializedName("FileName")
        val fileName: String? = null,

        @SerializedName("LastModificationTimeUTC")
        val lastModification: String? = null
)
