/*
 * Carries the chat user id that Gson reads from the ChatUserId key.
 */
package com.galvevik.vera.swyx.entity.data

import com.google.gson.annotations.SerializedName

class ChatConfigurationDto {
    @SerializedName("ChatUserId")
    var chatUserId: String? = null
}
