/*
 * Shows one voicemail's transcription in a Compose view, built entirely from fragment arguments.
 * The screen has a header with back navigation, the caller's avatar and name with an optional
 * date, an optional call-back button, and then the scrollable text. Every argument falls back to
 * an empty string, and the time is parsed once before composition. Tapping call back hands the
 * number and the hosting view to CallsUtils.
 */
package com.ixlalio.umc.swyx.fragment

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.galvevik.vera.R
import com.ixlalio.umc.calls.CallsUtils
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.swyx.activity.SwyxMainActivity
import com.ixlalio.umc.swyx.screens.SwyxAvatar
import com.ixlalio.umc.swyx.screens.formatTime
import com.ixlalio.umc.utils.common.time.IMUtils

/**
 * Shows the transcription of a voicemail with who left it and when, and calls them back.
 */
class SwyxVoicemailTranscriptionFragment : Fragment(R.layout.fragment_compose_view) {

    /**
     * Missing arguments, or a missing bundle, give empty strings. The screen then still composes,
     * with blank text and no call-back button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val transcription = arguments?.getString("transcription") ?: ""
        val name = arguments?.getString("name") ?: ""
        val avatar = arguments?.getString("avatar") ?: ""
        val callbackNumber = arguments?.getString("callbackNumber") ?: ""
        // The server time has the form "/Date(ms)/".
        val time = arguments?.getString("time")?.substringAfter("/Date(", "")?.substringBefore(")/")?.toLongOrNull()
        // Example for the parsed time above: "/Date(1700000000000)/" becomes "1700000000000)/"
        // after substringAfter, then "1700000000000" after substringBefore, giving that Long. A
        // missing argument or any other form yields null, and the date line is left out.
        view.findViewById<ComposeView>(R.id.compose_view).setContent {
            AppTheme(Brand.findBrandByBuildName("swyx")) {
                val context = LocalContext.current
                // The current Android view is kept for the call-back button, since
                // CallsUtils.executeCallAction takes a View.
                val callView = LocalView.current
                val textColor = AppTheme.colors.neutral.color900.value.toColor()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.surface.base.value.toColor())
                        .statusBarsPadding()
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // findNavController() is looked up on the fragment when the button is
                        // tapped, not during composition.
                        IconButton(onClick = { findNavController().navigateUp() }) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.content_description_back),
                                tint = textColor
                            )
                        }
                        Text(stringResource(R.string.voicemail_transcription), color = textColor, fontSize = 20.sp)
                    }
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Null is passed where the contact details screen gives a presence option.
                        // The size here is 48, against 96 there.
                        SwyxAvatar(name, avatar, null, 48)
                        Spacer(Modifier.width(12.dp))
                        // The weighted column takes the remaining width, which keeps the call-back
                        // button at the end of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(name, color = textColor, fontSize = 16.sp)
                            if (time != null) {
                                // Date and time come from the same millisecond value:
                                // IMUtils.parseDate gives the date part and formatTime the time,
                                // joined by one space.
                                Text(
                                    "${IMUtils.parseDate(time, context)} ${formatTime(context, time)}",
                                    color = AppTheme.colors.neutral.color600.value.toColor(),
                                    fontSize = 13.sp
                                )
                            }
                        }
                        // An empty callback number, including a missing argument, hides the
                        // button.
                        if (callbackNumber.isNotEmpty()) {
                            TextButton(onClick = { CallsUtils.executeCallAction(callView, callbackNumber) }) {
                                Text(stringResource(R.string.text_callback), color = AppTheme.colors.brand.color600.value.toColor())
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Only the transcription scrolls, with its own remembered scroll state, while
                    // the header and the caller row stay in place.
                    Text(
                        transcription,
                        color = textColor,
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .verticalScroll(rememberScrollState())
                    )
                }
            }
        }
    }

    /**
     * As in the settings fragment, the host must be SwyxMainActivity for this cast to succeed.
     */
    override fun onStart() {
        super.onStart()
        (activity as SwyxMainActivity).hideBottomNavigation()
    }
}
