package com.ixlalio.umc.swyx.activity

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.galvevik.vera.core.rest.RestTarget
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback,
    SIPListener
{

    // These values serve as the navigation routes registered in NavigationGraph and as the
    // preference key read there.
    companion object{
        const val LOGIN_DESTINATION = "login"
        const val WELCOME_DESTINATION = "welcome"
        const val FIRST_RUN_KEY = "first_run_key"

        // Content of the Microsoft sign-in button
        @Composable
        fun RowScope.SsoLoginButtonContent(activity: SwyxLoginActivity) {
            Icon(
                painter = painterResource(com.galvevik.vera.R.drawable.ic_microsoft),
                contentDescription = null,
                tint = activity.getPrimaryColor()
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "MICROSOFT",
                style = MaterialTheme.typography.button,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    @Composable
    private fun ServerSettingsAction(controller: NavHostController, showError: Boolean) {
        // Returning before emitting anything means the row, including its top padding, takes no
        // space when server settings are unavailable.
        if (!RestTarget.SERVER_SETTINGS_AVAILABLE)
            return

        // In the error state, the icon and label both switch to the error color, not only the dot.
        val contentColor = if (showError) {
            AppTheme.colors.system.colorError.main.value.toColor()
        } else {
            getPrimaryColor()
        }

        Row(
            modifier = Modifier.padding(top = 24.dp)
                // Adding click behavior
                .composed {
                    clickable(
                        enabled = true,
                        onClickLabel = null,
                        role = null
                    ) {
                        // This literal route must match a destination known to the controller, or
                        // navigate throws IllegalArgumentException.
                        controller.navigate(route = "manage_servers")
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Main icon box with optional error indicator
            Box(
                modifier = Modifier.size(28.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Settings icon
                Icon(
                    painter = painterResource(com.galvevik.vera.R.drawable.bnb_icon_settings),
                    contentDescription = null,
                    tint = contentColor,
                    modifier = Modifier.size(24.dp).align(Alignment.Center)
                )

                // Error dot overlay
                if (showError) {
                    // The 8dp dot sits in the top-right corner of the 28dp box, while the 24dp
                    // icon is centred with 2dp on each side. The dot therefore overlaps the icon's
                    // corner by 6dp. Clipping before background keeps the fill circular.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .align(Alignment.TopEnd)
                            .clip(CircleShape)
                            .background(AppTheme.colors.system.colorError.main.value.toColor())
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // Text label
            Text(
                text = stringResource(com.galvevik.vera.R.string.login_server_settings),
                color = contentColor,
                style = MaterialTheme.typography.body1,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // The start screen is read from preferences on each recomposition, but NavHost only applies it
    // when the graph is first built.
    @Composable
    fun NavigationGraph(controller: NavHostController,
                        model: SwyxLoginViewModel,
                        preferences: SharedPreferences
    ) {
        // A missing key counts as a first run, so a fresh install opens on the welcome screen
        // until something stores false under this key.
        val isFirstRun = preferences.getBoolean(FIRST_RUN_KEY, true)

        val startScreen = if (isFirstRun) {
            WELCOME_DESTINATION
        } else {
            LOGIN_DESTINATION
        }


        // Navigation graph
        NavHost(
            navController = controller,
            startDestination = startScreen
        ) {
            // Welcome screen
            composable(WELCOME_DESTINATION) {
                // The qualified this passes the activity rather than the lambda's receiver.
                SwyxLoginWelcomeUI(activity = this@SwyxLoginActivity, model = model,
                    modifier = Modifier.fillMaxSize())
            }

            // Login screen
            composable(LOGIN_DESTINATION) {
                SwyxLoginUI(modifier = Modifier.fillMaxSize(),
                    activity = this@SwyxLoginActivity, navController = controller)
            }
        }
    }

}
