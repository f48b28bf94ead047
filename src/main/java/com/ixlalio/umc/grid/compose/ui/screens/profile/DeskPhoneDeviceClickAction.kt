/*
 * Toggles "fixed" in the device list when desk phones are enabled in the view model. Removal goes
 * through disableOverrideDevice and addition through enableSOverrideDevice, and the list contents
 * are read at click time. An empty list matches no branch, so the click changes nothing.
 */
package com.ixlalio.umc.grid.compose.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.viewmodel.MyProfileViewModel

internal class DeskPhoneDeviceClickAction(
    private val viewModel: MyProfileViewModel,
    private val deviceList: SnapshotStateList<String>,
    private val disableOverrideDevice: (String) -> Unit,
    private val enableSOverrideDevice: (String) -> Unit,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        if (viewModel.isDeskPhoneEnabled) {
            when {
                // Example: ["fixed", "mobile"] calls disableOverrideDevice("fixed"), and
                // ["mobile", "softphone"] calls enableSOverrideDevice("fixed").
                deviceList.size > 1 -> {
                    if (deviceList.contains("fixed")) {
                        disableOverrideDevice("fixed")
                    } else {
                        enableSOverrideDevice("fixed")
                    }
                }
                deviceList.size == 1 -> {
                    // A lone "fixed" entry is never disabled here: the toast is shown instead, so
                    // disableOverrideDevice is not called for the only entry.
                    if (deviceList.contains("fixed")) {
                        Toast.makeText(context, R.string.device_incoming_calls_toast, Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        enableSOverrideDevice("fixed")
                    }
                }
            }
        }
    }

}
