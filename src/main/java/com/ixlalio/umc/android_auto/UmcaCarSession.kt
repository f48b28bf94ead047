/*
 * Picks the first car screen from the login state and app flavor, then rebuilds the screen stack
 * as login, logout and connection events arrive. Events come from AutoEventManager.events and are
 * collected in the session's lifecycle coroutine scope, so collection stops when the session is
 * destroyed. Each change pops to the root screen and pushes one new screen on top. Connection
 * events act only in the Swyx flavor.
 */
package com.ixlalio.umc.android_auto

import android.content.Intent
import android.util.Log
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.lifecycle.coroutineScope
import com.galvevik.vera.grid.ConnectionManager
import com.galvevik.vera.grid.GridProvider
import com.ixlalio.umc.android_auto.swyx.SwyxAutoMainScreen
import com.ixlalio.umc.android_auto.utils.AutoEventManager
import com.ixlalio.umc.android_auto.utils.AutoMessageEvent
import com.ixlalio.umc.helper.FlavorHelper
import kotlinx.coroutines.launch

class UmcaCarSession() : Session() {
    val isSwyxApp: Boolean = FlavorHelper.isSwyxFlavor()
    val tag = this::class.java.simpleName

    override fun onCreateScreen(intent: Intent): Screen {
        Log.d(tag, "onCreateScreen()")
        val screenManager = carContext.getCarService(ScreenManager::class.java)

        // Each call to onCreateScreen launches another collector in the same scope.
        lifecycle.coroutineScope.launch {
            AutoEventManager.events.collect { event ->
                Log.d(tag, "Received $event")
                when (event) {
                    is AutoMessageEvent.Login -> {
                        // popToRoot keeps the screen returned below. For example, a session
                        // started logged out keeps LoggedOutScreen at the root, and the main
                        // screen is pushed over it.
                        screenManager.popToRoot()
                        if (isSwyxApp) {
                            screenManager.push(SwyxAutoMainScreen(carContext))
                        } else {
                            screenManager.push(GridAutoMainScreen(carContext))
                        }
                    }
                    is AutoMessageEvent.Logout -> {
                        screenManager.popToRoot()
                        screenManager.push(LoggedOutScreen(carContext))
                    }
                    AutoMessageEvent.Connected -> {
                        if (isSwyxApp) {
                            // If reading the top screen fails, it counts as null, so Connected
                            // changes nothing, while Connecting below pushes the connecting
                            // screen.
                            val currentScreen = try { screenManager.top } catch (e: Exception) { null }
                            // Only a connecting or logged-out screen is replaced, so a main screen
                            // that is already shown is not rebuilt.
                            if (currentScreen is AutoConnectingScreen || currentScreen is LoggedOutScreen) {
                                screenManager.popToRoot()
                                screenManager.push(SwyxAutoMainScreen(carContext))
                            }
                        }
                    }
                    AutoMessageEvent.Connecting -> {
                        if (isSwyxApp) {
                            val currentScreen = try { screenManager.top } catch (e: Exception) { null }
                            if (currentScreen !is AutoConnectingScreen) {
                                screenManager.popToRoot()
                                screenManager.push(AutoConnectingScreen(carContext))
                            }
                        }
                    }
                }
            }
        }

        return if (isUserLoggedIn()) {
            if (isSwyxApp) {
                SwyxAutoMainScreen(carContext)
            } else {
                GridAutoMainScreen(carContext)
            }
        } else {
            LoggedOutScreen(carContext)
        }
    }

    fun isUserLoggedIn(): Boolean {
        // The Swyx flavor is always treated as logged in
        if (isSwyxApp) return true

        // Every connection state except NOT_LOGGED_IN counts as logged in.
        return GridProvider.INSTANCE.obtain(carContext)
                .connectionManager.connectionState != ConnectionManager.ConnState.NOT_LOGGED_IN
    }
}
