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

    companion object{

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
}
