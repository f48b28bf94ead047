package com.ixlalio.umc.swyx.activity

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.R
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel

class SwyxLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {
    companion object {
        private val TAG = SwyxLoginActivity::class.java.simpleName
    }

    private lateinit var viewModel: SwyxLoginViewModel

    /**
     * Server login data is saved every time the activity leaves the foreground. viewModel must be
     * assigned before the first pause, or the lateinit access throws.
     */
    override fun onPause() {
        super.onPause()
        viewModel.saveServerLoginData()
    }

    /**
     * The new intent must be stored with setIntent first, because handleIntent reads the
     * activity's intent property, which otherwise still returns the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Update the current intent
        setIntent(intent)

        // Process the new intent
        handleIntent()
    }

    private fun handleIntent() {
        val intent = intent

        // Check if this is an SSO callback
        val data = intent.data
        // An SSO callback URI takes priority. The credential and URL extras are not applied for
        // that intent.
        if (data != null && isSsoCallback(data)) {
            handleSsoCallback(data)
            return // Don't process other intents when handling SSO callback
        }

        // Each missing extra becomes an empty string. The checks below treat empty as "not
        // provided", so they never overwrite or clear what is already in the view model.
        val oem = intent.getStringExtra("BUNDLE_OEM_KEY") ?: ""

        // Get credentials
        val username = intent.getStringExtra("BUNDLE_USERNAME_KEY") ?: ""
        val password = intent.getStringExtra("BUNDLE_PASSWORD_KEY") ?: ""

        val serverType = intent.getStringExtra("BUNDLE_SERVER_TYPE_KEY") ?: ""
        // Get URLs
        val internalUrl = intent.getStringExtra("BUNDLE_INTERNAL_URL_KEY") ?: ""
        val externalUrl = intent.getStringExtra("BUNDLE_EXTERNAL_URL_KEY") ?: ""

        val connectionMode = intent.getStringExtra("BUNDLE_CONNECTION_MODE_KEY") ?: ""

        val connectionType = intent.getStringExtra("BUNDLE_CONNECTION_TYPE_KEY") ?: ""

        val remoteConnectorMode = intent.getStringExtra("BUNDLE_REMOTE_CONNECTOR_MODE_KEY") ?: ""

        // Log the received intent data for debugging
        Log.d(TAG, "Username: $username")
        Log.d(TAG, "Password: ***") //Mask the password for security
        Log.d(TAG, "Internal URL: $internalUrl")
        Log.d(TAG, "External URL: $externalUrl")
        Log.d(TAG, "Server Type: $serverType")
        Log.d(TAG, "OEM: $oem")
        Log.d(TAG, "Connection Mode: $connectionMode")
        Log.d(TAG, "Connection Type: $connectionType")
        Log.d(TAG, "Remote Connector Mode: $remoteConnectorMode")

        // Pre-fill email if provided
        if (username.isNotEmpty()) {
            viewModel.email.value = username
        }

        // Pre-fill password if provided
        if (password.isNotEmpty()) {
            viewModel.password.value = password
        }

        // Pre-fill internal server URL if provided
        if (internalUrl.isNotEmpty()) {
            // The same URL goes into both the manual field and its qr counterpart, so both inputs
            // start with one value.
            viewModel.internalServer.value = internalUrl
            viewModel.qrInternalServer.value = internalUrl
        }

        // Pre-fill external server URL if provided
        if (externalUrl.isNotEmpty()) {
            viewModel.externalServer.value = externalUrl
            viewModel.qrExternalServer.value = externalUrl
        }
    }

    @Composable
    private fun SsoLoginSection(
        enabled: Boolean,
        onSsoClick: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // "Or login with" divider
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The two dividers have equal weight, so they split the leftover width evenly and
                // keep the label centred between them.
                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )

                Text(
                    text = "Or login with",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = AppTheme.colors.neutral.color600.value.toColor(),
                    style = MaterialTheme.typography.body2
                )

                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // SSO Button with primary color outline
            val buttonShape = RoundedCornerShape(24.dp)

            val buttonBorder = BorderStroke(
                width = 2.dp,
                color = getPrimaryColor()
            )

            // A transparent background with a primary-colour border gives an outlined look. A
            // disabled button only changes its content colour to neutral.
            val buttonColors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent,
                contentColor = getPrimaryColor(),
                disabledBackgroundColor = Color.Transparent,
                disabledContentColor = AppTheme.colors.neutral.color500.value.toColor()
            )

            // Zero elevation keeps a shadow from showing under the transparent background.
            val defaultOutlineButtonElevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp
            )

            Button(
                onClick = onSsoClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = enabled,
                elevation = defaultOutlineButtonElevation,
                shape = buttonShape,
                border = buttonBorder,
                colors = buttonColors
            ) {
                ssoButtonContent()
            }
        }
    }

    @Composable
    private fun RowScope.ssoButtonContent() {
        val ssoButtonText = getString(R.string.sign_in_umc)
        Text(
            ssoButtonText, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 0.dp),
            style = TextStyle(
                fontWeight = FontWeight(500),
                fontStyle = FontStyle.Normal,
                fontSize = 15.sp,
                color = getPrimaryColor(),
                textAlign = TextAlign.Center
            )
        )
    }

}
