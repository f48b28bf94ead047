/*
 * Type tags passed to SwyxRecentItem to tell call, voicemail and date entries apart.
 */
@file:JvmName("SwyxRecentItemKt")

package com.ixlalio.umc.swyx.model

const val ITEM_CALL = 0
const val ITEM_VOICEMAIL = 1
const val ITEM_DATE = 2
