/*
 * Shows a single-pane screen asking the driver to sign in, with the application name inserted into
 * the description string as its format argument; its only action is the app icon in the header.
 */
package com.ixlalio.umc.android_auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.galvevik.vera.R

class LoggedOutScreen(carContext: CarContext) : Screen(carContext) {
    override fun onGetTemplate(): Template {
        return PaneTemplate.Builder(Pane.Builder()
            .addRow(Row.Builder().setTitle(carContext
                .getString(R.string.android_auto_sing_in_required))
                .addText(carContext.getString(R.string.android_auto_sing_in_required_descr,
                    carContext.getString(R.string.application_name))).build())
            .build())
            .setHeaderAction(Action.APP_ICON)
            .build()
    }

}
