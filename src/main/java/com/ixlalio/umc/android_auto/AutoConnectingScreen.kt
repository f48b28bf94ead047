package com.ixlalio.umc.android_auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import com.galvevik.vera.R

/**
 * Shown by UmcaCarSession while the swyx session (re)connects; the session replaces it with the
 * main screen on AutoMessageEvent.Connected.
 */
class AutoConnectingScreen(carContext: CarContext) : Screen(carContext) {
    override fun onGetTemplate(): Template {
        return MessageTemplate.Builder(carContext.getString(R.string.android_auto_connecting))
            .setTitle(carContext.getString(R.string.application_name))
            .setHeaderAction(Action.APP_ICON)
            .setLoading(true)
            .build()
    }
}
