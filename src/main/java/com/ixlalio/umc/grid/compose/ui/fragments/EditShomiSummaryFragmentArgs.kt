/*
 * Converts the two navigation arguments of EditShomiSummaryFragment between a typed object, a
 * Bundle and a SavedStateHandle, using the same "summary" and "isFromShomiChat" keys the fragment
 * reads from its arguments. Both keys are required on the way in. A null summary is allowed as
 * long as its key is present, while the flag must be present and non-null.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class EditShomiSummaryFragmentArgs(
    val summary: String?,
    val isFromShomiChat: Boolean
) : NavArgs {
    /**
     * Writes both keys even when summary is null, so fromBundle accepts the result.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("summary", this.summary)
        result.putBoolean("isFromShomiChat", this.isFromShomiChat)
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("summary", this.summary)
        result.set("isFromShomiChat", this.isFromShomiChat)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): EditShomiSummaryFragmentArgs {
            // Lets the bundle unparcel its contents with this class's loader before any value is
            // read.
            bundle.setClassLoader(EditShomiSummaryFragmentArgs::class.java.classLoader)
            val __summary : String?
            if (bundle.containsKey("summary")) {
                __summary = bundle.getString("summary")
            } else {
                throw IllegalArgumentException("Required argument \"summary\" is missing and does not have an android:defaultValue")
            }
            val __isFromShomiChat : Boolean
            // The key must exist, even though getBoolean alone would fall back to false.
            if (bundle.containsKey("isFromShomiChat")) {
                __isFromShomiChat = bundle.getBoolean("isFromShomiChat")
            } else {
                throw IllegalArgumentException("Required argument \"isFromShomiChat\" is missing and does not have an android:defaultValue")
            }
            return EditShomiSummaryFragmentArgs(__summary, __isFromShomiChat)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): EditShomiSummaryFragmentArgs {
            val __summary : String?
            if (savedStateHandle.contains("summary")) {
                __summary = savedStateHandle["summary"]
            } else {
                throw IllegalArgumentException("Required argument \"summary\" is missing and does not have an android:defaultValue")
            }
            // Nullable because the handle can store null under the key; the check below rejects
            // that, so the constructor gets a plain Boolean.
            val __isFromShomiChat : Boolean?
            if (savedStateHandle.contains("isFromShomiChat")) {
                __isFromShomiChat = savedStateHandle["isFromShomiChat"]
                if (__isFromShomiChat == null) {
                    throw IllegalArgumentException("Argument \"isFromShomiChat\" of type boolean does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"isFromShomiChat\" is missing and does not have an android:defaultValue")
            }
            return EditShomiSummaryFragmentArgs(__summary, __isFromShomiChat)
        }
    }
}
