/*
 * Shows the confirmation screen after a password-reset email is requested: a top bar, an info
 * sentence naming the email with a tappable link word, an illustration and a button back to login.
 * The localized info text is split around the localized link word. The part before the word, with
 * the email filled in, is drawn together with the link by AnnotatedClickableText, and any
 * remainder is shown as plain text below it. Returning to login and changing the email are left to
 * the caller's callbacks, while navController is handed to the top bar.
 */
package com.ixlalio.umc.grid.compose.ui.screens.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.galvevik.vera.R
import com.ixlalio.umc.grid.compose.ui.components.BackArrowNavAppBar
import com.ixlalio.umc.grid.compose.ui.components.BasicOutlinedButton
import com.ixlalio.umc.grid.compose.ui.theme.AppTheme
import com.ixlalio.umc.grid.compose.utils.toColor
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel

@Composable
fun ForgotPasswordScreen(
    loginViewModel: LoginViewModel,
    navController: NavHostController,
    onReturnToLogin: () -> Unit,
    onChangeEmail: () -> Unit
) {
    // Computed once and used for both the scaffold and the column background, so the two surfaces
    // always match.
    val surfaceBase = AppTheme.colors.surface.base.value.toColor()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            BackArrowNavAppBar(
                title = stringResource(id = R.string.forgot_password),
                navController = navController
            )
        },
        backgroundColor = surfaceBase,
    ) { padding ->
        val email = loginViewModel.emailForgotPassword
        val here = stringResource(R.string.here)
        val resultText = stringResource(R.string.reset_password_info)
        // The clickable "here" link sits between the two parts of the info text
        val stringSplit = resultText.split(here, limit = 2)
        val firstPart = stringSplit.firstOrNull() ?: resultText
        // With limit 2 only the first occurrence of the link word splits the text. For "Sent to
        // %1$s, tap here to edit." this gives "Sent to %1$s, tap " and " to edit.". If the word is
        // absent, secondPart is empty and the link is simply appended after the whole text.
        val secondPart = stringSplit.getOrNull(1) ?: ""

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(surfaceBase)
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                // The text before the link and the link share one annotated string, so they flow
                // as one paragraph.
                AnnotatedClickableText(firstPart, email, onChangeEmail)
                // The remainder is a separate Text in the column, so it starts on a new line
                // rather than continuing the link's line. Blank remainders are skipped to avoid an
                // empty line.
                if (secondPart.isNotBlank()) {
                    Text(
                        text = secondPart,
                        modifier = Modifier.fillMaxWidth(),
                        color = AppTheme.colors.neutral.color900.value.toColor(),
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.body1
                    )
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            Image(
                painter = painterResource(id = R.drawable.image_email_sent_info),
                contentDescription = null,
                modifier = Modifier.size(
                    dimensionResource(id = R.dimen.dimen_vector_image_size_medium)
                )
            )
            Spacer(modifier = Modifier.height(32.dp))
            BasicOutlinedButton(
                onClick = onReturnToLogin,
                text = stringResource(id = R.string.return_to_login),
                color = AppTheme.colors.brand.color600.value.toColor()
            )
        }
    }
}

/**
 * Builds body1-styled text followed by the localized link word in brand color. It calls onClick
 * only when a tap lands on the link characters.
 */
@Composable
fun AnnotatedClickableText(
    text: String,
    email: String,
    onClick: () -> Unit,
) {
    // Used as both the annotation tag and its value. The tap handler looks annotations up by this
    // same tag.
    val clickable = "change_email"
    val here = stringResource(id = R.string.here)
    val ts = MaterialTheme.typography.body1
    val annotatedString = buildAnnotatedString {
        withStyle(
            style = SpanStyle(
                color = AppTheme.colors.neutral.color900.value.toColor(),
                fontSize = ts.fontSize,
                fontWeight = ts.fontWeight,
                letterSpacing = ts.letterSpacing
            )
        ) {
            // Only the literal "%1$s" placeholder is replaced. The backslash stops Kotlin from
            // reading it as a string template, and any other format specifiers stay as written.
            append(text.replace("%1\$s", email))
        }
        // The annotation opened here covers only the link word, because pop() closes it right
        // after that word is appended.
        pushStringAnnotation(clickable, clickable)
        withStyle(
            style = SpanStyle(
                color = AppTheme.colors.brand.color600.value.toColor(),
                fontSize = ts.fontSize,
                fontWeight = FontWeight.Medium,
                letterSpacing = ts.letterSpacing
            )
        ) {
            append(here)
        }
        pop()
    }
    ClickableText(
        text = annotatedString,
        modifier = Modifier.fillMaxWidth(),
        style = TextStyle(lineHeight = ts.lineHeight, textAlign = TextAlign.Start),
        onClick = remember(annotatedString, onClick) {
            {
                // ClickableText passes the tapped character offset. Querying the range from that
                // offset to itself returns only annotations covering that character, so taps on
                // the surrounding text do nothing.
                annotatedString.getStringAnnotations(clickable, it, it)
                    .firstOrNull()?.let {
                        onClick()
                    }
            }
        }
    )
}
