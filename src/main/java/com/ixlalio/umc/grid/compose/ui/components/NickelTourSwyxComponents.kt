/*
 * Runs a three-step guided tour drawn over caller-supplied content, plus a wrapper that can block
 * touches on its content. SwyxNickelTourOverlay keeps the current step in remembered state and
 * picks FirstScreen, SecondScreen or ThirdScreen from it. Each screen's button callback moves the
 * step forward, and the last one reports completion to the caller. Every screen and the wrapper
 * resolve the "swyx" brand and render inside AppTheme for it, so the AppTheme.colors values read
 * below come from that brand.
 */
package com.ixlalio.umc.grid.compose.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.ui.theme.data.Brand
import com.ixlalio.umc.grid.compose.utils.toColor

@Composable
fun SwyxNickelTourOverlay(
    modifier: Modifier = Modifier,
    showOverlay: Boolean,
    onTourFinished: () -> Unit,
    content: @Composable () -> Unit
) {
    // Step counter starting at 1. It lives only while this composable stays in composition, so the
    // tour restarts at step 1 if the overlay is removed and added again.
    val state = remember { mutableStateOf(1) }
    Box(modifier = modifier.fillMaxSize()) {
        // Steps advance only 1 to 2 to 3; nothing here moves them back. The else branch handles 3
        // and any other value.
        when (state.value) {
            1 -> FirstScreen(showOverlay, content) { state.value = 2 }
            2 -> SecondScreen(showOverlay, content) { state.value = 3 }
            else -> ThirdScreen(showOverlay, content) {
                // The step is not changed here, so ThirdScreen stays showing and each further tap
                // calls onTourFinished again until the caller removes the overlay or sets
                // showOverlay to false.
                onTourFinished()
            }
        }
    }
}

@Composable
fun FirstScreen(
    showOverlay: Boolean,
    content: @Composable () -> Unit,
    onNext: () -> Unit
) {
    // Looked up on every recomposition; AppTheme needs it so the colors read inside the block come
    // from this brand.
    val brand = Brand.findBrandByBuildName("swyx")
    AppTheme(brand) {
        // Content is emitted before the dimmed layer, so the layer is placed over it. When
        // showOverlay is false only the content appears, and since the Next button is then absent,
        // the tour cannot advance.
        content()
        if (showOverlay) {
            // Black at 80% alpha dims the whole content area behind the welcome text.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.8f))
            ) {
                // verticalScroll comes before padding, so the 32dp vertical padding scrolls with
                // the text instead of staying fixed on screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // A null contentDescription marks the image as decorative for accessibility
                    // services.
                    Image(
                        painter = painterResource(R.drawable.bg_nickel_tour),
                        contentDescription = null,
                        modifier = Modifier.size(200.dp)
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // Two format arguments fill nickel_tour_welcome: the application name and the
                    // literal string. Their order must match the placeholders in that resource.
                    Text(
                        text = stringResource(
                            R.string.nickel_tour_welcome,
                            stringResource(R.string.application_name),
                            "4.0.45.0"
                        ),
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = AppTheme.colors.neutral.color50.value.toColor(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.h6
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = stringResource(R.string.nickel_tour_description),
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = AppTheme.colors.neutral.color50.value.toColor(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.body1
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    // Passed by position: callback, label, a flag set to true, then the same brand
                    // color600 value for both color parameters. Reordering the parameters of
                    // BasicFilledButtonThinner would silently break these calls.
                    BasicFilledButtonThinner(
                        onNext,
                        stringResource(R.string.start),
                        true,
                        AppTheme.colors.brand.color600.value.toColor(),
                        AppTheme.colors.brand.color600.value.toColor()
                    )
                }
            }
        }
    }
}

@Composable
fun SecondScreen(
    showOverlay: Boolean,
    content: @Composable () -> Unit,
    onNext: () -> Unit
) {
    val brand = Brand.findBrandByBuildName("swyx")
    AppTheme(brand) {
        content()
        // The 56dp top padding, applied only when the overlay shows, leaves a 56dp strip at the
        // top of the content undimmed. For example, on a 640dp-high area the scrim covers the
        // lower 584dp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = if (showOverlay) 56.dp else 0.dp)
        ) {
            // With showOverlay false, the padded Box above is still laid out, but it has zero
            // padding and no children.
            if (showOverlay) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.8f)),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // Text is aligned to the top here, so it starts just below the undimmed strip.
                    // FirstScreen centres its text instead.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(top = 32.dp, bottom = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = stringResource(R.string.nickel_tour_settings),
                            modifier = Modifier.padding(horizontal = 32.dp),
                            color = AppTheme.colors.neutral.color50.value.toColor(),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.h6
                        )

                        Spacer(modifier = Modifier.height(24.dp))

                        Text(
                            text = stringResource(R.string.nickel_tour_settings_description),
                            modifier = Modifier.padding(horizontal = 32.dp),
                            color = AppTheme.colors.neutral.color50.value.toColor(),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.body1
                        )

                        Spacer(modifier = Modifier.height(32.dp))

                        // Same button setup as FirstScreen, labelled with the next string; tapping
                        // it moves the tour to step 3.
                        BasicFilledButtonThinner(
                            onNext,
                            stringResource(R.string.next),
                            true,
                            AppTheme.colors.brand.color600.value.toColor(),
                            AppTheme.colors.brand.color600.value.toColor()
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ThirdScreen(
    showOverlay: Boolean,
    content: @Composable () -> Unit,
    onFinished: () -> Unit
) {
    val brand = Brand.findBrandByBuildName("swyx")
    AppTheme(brand) {
        content()
        if (showOverlay) {
            // Here one Column carries both the scroll and the 80% black background; the earlier
            // screens use a separate Box for the dim layer.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Bottom
            ) {
                // Bottom arrangement groups this text and the button at the lower edge, unlike the
                // centred first step and the top-aligned second step.
                Text(
                    text = stringResource(R.string.nickel_tour_profile),
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = AppTheme.colors.neutral.color50.value.toColor(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.h6
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = stringResource(R.string.nickel_tour_profile_description),
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = AppTheme.colors.neutral.color50.value.toColor(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.body1
                )

                Spacer(modifier = Modifier.height(32.dp))

                // onFinished is the callback that SwyxNickelTourOverlay maps to onTourFinished.
                BasicFilledButtonThinner(
                    onFinished,
                    stringResource(R.string.lets_go),
                    true,
                    AppTheme.colors.brand.color600.value.toColor(),
                    AppTheme.colors.brand.color600.value.toColor()
                )
                // Extra 24dp below the button, on top of the Column's 32dp bottom padding, so the
                // button sits 56dp above the bottom edge.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

@Composable
fun SwyxInputBlockerWrapper(
    blockInput: Boolean,
    content: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // key(blockInput) makes the themed content a new group whenever blockInput changes, so any
        // state the content remembers is discarded and rebuilt on each toggle.
        key(blockInput) {
            val brand = Brand.findBrandByBuildName("swyx")
            AppTheme(brand) {
                content()
            }
        }
        // The blocker is emitted after the content, so inside this Box it sits above the content
        // and gets touches first.
        if (blockInput) {
            // Swallows all clicks so the content underneath cannot be used
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
            )
        }
    }
}
