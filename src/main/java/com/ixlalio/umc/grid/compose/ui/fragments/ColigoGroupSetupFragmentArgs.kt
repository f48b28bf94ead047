/*
 * Carries the required "users" string array for the group setup screen and moves it into and out
 * of a Bundle or a SavedStateHandle under the same "users" key. Both readers accept only a
 * present, non-null value and throw IllegalArgumentException otherwise, so the key written by
 * toBundle is the key fromBundle reads.
 */
package com.ixlalio.umc.grid.compose.ui.fragments

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ColigoGroupSetupFragmentArgs(
    val users: Array<String>
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putStringArray("users", this.users)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["users"] = this.users
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ColigoGroupSetupFragmentArgs {
            // The class loader is set before any read, so unparceling the bundle uses the loader
            // that loaded this class.
            bundle.classLoader = ColigoGroupSetupFragmentArgs::class.java.classLoader
            val __users : Array<String>?
            if (bundle.containsKey("users")) {
                __users = bundle.getStringArray("users")
                // A key stored with a null value still fails: after putStringArray("users", null),
                // containsKey is true but getStringArray returns null, so this throws.
                if (__users == null) {
                    throw IllegalArgumentException("Argument \"users\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"users\" is missing and does not have an android:defaultValue")
            }
            return ColigoGroupSetupFragmentArgs(__users)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ColigoGroupSetupFragmentArgs {
            val __users : Array<String>?
            if (savedStateHandle.contains("users")) {
                __users = savedStateHandle["users"]
                // A handle holding "users" as null is rejected here, just as a missing key is.
                if (__users == null) {
                    throw IllegalArgumentException("Argument \"users\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"users\" is missing and does not have an android:defaultValue")
            }
            return ColigoGroupSetupFragmentArgs(__users)
        }
    }
}
