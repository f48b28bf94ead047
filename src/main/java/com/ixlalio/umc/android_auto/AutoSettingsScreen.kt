/*
 * Builds an Android Auto settings screen with one toggle row that reads and writes the user's
 * call-integration preference through TelecomUtil. Each template build reads the stored value, and
 * flipping the toggle saves the new value, then asks for a redraw.
 */
package com.ixlalio.umc.android_auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.model.Toggle
import com.galvevik.vera.R
import com.ixlalio.umc.telecom.TelecomUtil

class AutoSettingsScreen(
    carContext: CarContext,
    private val onInvalidate: (() -> Unit)? = null,
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        // Read on every onGetTemplate call, so a redraw after the toggle changes shows the newly
        // stored state.
        val telecomEnabled = TelecomUtil.isTelecomEnabledByUser()

        val itemList = ItemList.Builder()
            .addItem(
                Row.Builder()
                    .setTitle(carContext.getString(R.string.settings_call_integration))
                    .addText(carContext.getString(R.string.settings_call_integration_description))
                    .setToggle(
                        Toggle.Builder { checked ->
                            TelecomUtil.setTelecomEnabledByUser(checked)
                            // With a callback, invoke returns a non-null Unit and invalidate is
                            // skipped; without one, the elvis falls through to this screen's own
                            // invalidate.
                            onInvalidate?.invoke() ?: invalidate()
                        }
                            .setChecked(telecomEnabled)
                            .build()
                    )
                    .build()
            )
            .build()

        // The BACK header action pops this screen off the screen stack.
        return ListTemplate.Builder()
            .setSingleList(itemList)
            .setHeader(
                Header.Builder()
                    .setTitle(carContext.getString(R.string.settings))
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )
            .build()
    }
}
