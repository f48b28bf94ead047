/*
 * Draws a single centred column with the application name and one full-width button. The screen
 * holds no state, and its only effect is one navigation call on the passed NavHostController.
 */
package com.ixlalio.umc.swyx.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor

/**
 * Welcome screen shown on the first run (start destination "welcome") until the first sign-in;
 * its button leads to the login screen.
 */
@Composable
fun OnBoardingScreen(navController: NavHostController) {
    // Centre arrangement with centred alignment puts the title and the button in the middle of the
    // screen, 32 dp from both sides.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.surface.base.value.toColor())
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.application_name),
            color = AppTheme.colors.neutral.color900.value.toColor(),
            style = MaterialTheme.typography.h5,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(48.dp))
        // The 56 dp height with a 28 dp corner radius, half the height, gives the button fully
        // rounded ends.
        Button(
            onClick = {
                // The welcome screen is left for good: Back from login does not return to it.
                navController.navigate("login") {
                    // inclusive removes the welcome entry itself as well as anything above it, so
                    // login becomes the bottom of the stack. This relies on the NavHost naming its
                    // routes exactly "welcome" and "login".
                    popUpTo("welcome") { inclusive = true }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = AppTheme.colors.brand.color600.value.toColor(),
                contentColor = AppTheme.colors.neutral.color50.value.toColor()
            )
        ) {
            Text(
                text = stringResource(R.string.lets_go),
                style = MaterialTheme.typography.button,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
