package com.ixlalio.umc.grid.compose.ui.activities

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import com.galvevik.vera.R
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.activity.AppCompatGridActivity
import com.galvevik.vera.grid.auth.AuthListener
import com.galvevik.vera.grid.sip.SIPListener
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel

class ColigoLoginActivity : AppCompatGridActivity(), AuthListener, GetUsernameCallback, SIPListener {

    companion object

    private lateinit var viewModel: LoginViewModel
    /**
     * Compose state: writing it recomposes any composable that reads it.
     */
    private var isAuthError: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Takes the target activity as a parameter and writes only to its state. Touching viewModel
     * before it is assigned throws, because it is lateinit.
     */
    private val passwordLambda: (MutableLiveData<String>, ColigoLoginActivity, String) -> Unit =
        { data, activity, it ->

            // Remove newline or carriage returns.
            val sanitized = it.replace("[\n\r]".toRegex(), "")
            data.value = sanitized
            // Clear password error.
            activity.isAuthError.value = false
            // Clear global error.
            activity.viewModel.errorMessage.value = ""
        }

    @Composable
    private fun LoginButton(
        enabled: Boolean,
        onClick: () -> Unit
    ) {
        // 28dp is half of the 56dp height, so both ends are full semicircles.
        val shape = RoundedCornerShape(28.dp)

        val colors = ButtonDefaults.buttonColors(
            backgroundColor = getPrimaryColor(),
            contentColor = AppTheme.colors.neutral.color50.value.toColor(),
            disabledBackgroundColor = AppTheme.colors.neutral.color200.value.toColor(),
            disabledContentColor = AppTheme.colors.neutral.color500.value.toColor()
        )

        // Zero default elevation keeps the button flat with no shadow.
        val elevation = ButtonDefaults.elevation(
            defaultElevation = 0.dp
        )

        Button(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = enabled,
            onClick = onClick,
            elevation = elevation,
            shape = shape,
            colors = colors
        ) {
            Text(
                text = stringResource(id = R.string.login),
                style = MaterialTheme.typography.button
            )
        }
    }

    @Composable
    private fun MicrosoftLoginSection(
        enabled: Boolean,
        onClick: () -> Unit
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both dividers have weight 1f, so they split the leftover width equally and keep
                // the label centered.
                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )

                Text(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    text = "Or login with",
                    style = MaterialTheme.typography.body2,
                    color = AppTheme.colors.neutral.color600.value.toColor()
                )

                Divider(
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.neutral.color200.value.toColor()
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            val shape = RoundedCornerShape(28.dp)

            // The border is outside ButtonDefaults colors, so it must follow enabled by hand;
            // otherwise a disabled button would keep the primary outline.
            val strokeColor = when {
                enabled -> getPrimaryColor()
                else -> AppTheme.colors.neutral.color300.value.toColor()
            }

            val buttonStrokeWidth = 2.dp
            val buttonStroke = BorderStroke(buttonStrokeWidth, strokeColor)

            val buttonColors = ButtonDefaults.buttonColors(
                backgroundColor = AppTheme.colors.surface.base.value.toColor(),
                contentColor = getPrimaryColor(),
                disabledBackgroundColor = AppTheme.colors.surface.base.value.toColor(),
                disabledContentColor = AppTheme.colors.neutral.color500.value.toColor(),
            )

            val elevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp
            )

            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = enabled,
                onClick = onClick,
                elevation = elevation,
                shape = shape,
                border = buttonStroke,
                colors = buttonColors
            ) {
                // The tint is fixed to the primary color, so the icon does not take
                // disabledContentColor when the button is disabled.
                Icon(
                    painter = painterResource(id = R.drawable.ic_sso),
                    contentDescription = null,
                    tint = getPrimaryColor()
                )

                Spacer(modifier = Modifier.width(12.dp))

                Text(
                    text = "MICROSOFT",
                    style = MaterialTheme.typography.button,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

}
