/*
 * Click handler for saving a phone number to contacts. When the contacts permission is granted, it
 * shows a popup menu; otherwise it asks the caller to request that permission.
 */
package com.ixlalio.umc.grid.compose.ui.screens.contact_details

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import com.ixlalio.umc.utils.common.managers.Permission

internal class ContactSaveAction(
    private val context: Context,
    private val phoneNumber: String?,
    private val onRequestContactsPermission: () -> Unit,
    private val anchorView: MutableState<View?>
) : () -> Unit {

    override fun invoke() {
        if (Permission.checkContactsPermission(context)) {
            // anchorView is read at click time, so the menu uses the latest view in the state,
            // which may be null.
            showPopupMenu(context, anchorView.value, phoneNumber)
        } else {
            onRequestContactsPermission()
        }
    }
}
