/*
 * Holds the dialpad screen's single nullable "number" argument and converts it to and from a
 * Bundle or a SavedStateHandle under the same "number" key. Both factory methods require the key
 * to be present but accept a null value stored under it. So a missing key throws
 * IllegalArgumentException, while an explicit null gives an instance whose number is null.
 */
package com.ixlalio.umc.umca.fragments

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class UmcaDialpadFragmentArgs(
    val number: String?
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("number", this.number)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("number", this.number)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): UmcaDialpadFragmentArgs {
            // The class loader is set on the bundle before any value is read from it.
            bundle.setClassLoader(UmcaDialpadFragmentArgs::class.java.classLoader)
            val __number : String?
            if (bundle.containsKey("number")) {
                __number = bundle.getString("number")
            } else {
                throw IllegalArgumentException("Required argument \"number\" is missing and does not have an android:defaultValue")
            }
            return UmcaDialpadFragmentArgs(__number)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                UmcaDialpadFragmentArgs {
            val __number : String?
            if (savedStateHandle.contains("number")) {
                // The stored value may still be null here; only a missing key reaches the
                // exception below.
                __number = savedStateHandle["number"]
            } else {
                throw IllegalArgumentException("Required argument \"number\" is missing and does not have an android:defaultValue")
            }
            return UmcaDialpadFragmentArgs(__number)
        }
    }
}
