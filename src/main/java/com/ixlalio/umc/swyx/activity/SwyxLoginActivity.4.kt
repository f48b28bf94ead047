package com.ixlalio.umc.swyx.activity

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.ixlalio.umc.grid.compose.ui.screens.login.DevSettingScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ForgotPasswordFillEmailScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ForgotPasswordScreen
import com.ixlalio.umc.grid.compose.ui.screens.login.ServerSettingsScreen
import com.ixlalio.umc.swyx.screens.OnBoardingScreen
import com.ixlalio.umc.swyx.viewmodel.SwyxLoginViewModel

// Registers the login-flow destinations on the navigation graph.
fun SwyxLoginActivity.navigationGraphBuilder(
    controller: NavHostController,
    activity: SwyxLoginActivity,
    model: SwyxLoginViewModel,
    navGraph: NavGraphBuilder
) {

    // Route strings here must match those passed to controller.navigate and popBackStack, such as
    // "login" and "forgot_password"; renaming one means updating every caller.
    navGraph.apply {
        composable("welcome") {
            OnBoardingScreen(controller)
        }
        composable("login") {
            activity.LoginContent(
                model,
                controller
            )
        }
        composable("server_settings") {
            ServerSettingsScreen(
                loginViewModel = model,
                navController = controller
            )
        }
        // Passing false to popBackStack keeps "login" itself on the stack and removes only the
        // screens above it.
        composable("forgot_password") {
            ForgotPasswordScreen(
                loginViewModel = model,
                navController = controller,
                onReturnToLogin = {
                    // Reset the flow and the entered e-mail before going back to login
                    model.clearPasswordResetState()
                    model.emailForgotPassword = ""
                    controller.popBackStack("login", false)
                },
                onChangeEmail = {
                    model.clearPasswordResetState()
                    controller.popBackStack()
                }
            )
        }

        composable("forgot_fill_email_password") {
            // Recomputed on every composition of this destination; any state other than Loading or
            // Error yields isLoading false and no error message.
            val resetState = model.passwordResetState.value

            val isLoading = resetState is SwyxLoginViewModel.PasswordResetUiState.Loading
            // The safe cast gives null for every non-Error state, so the screen shows no message
            // then.
            val errorMessage = (resetState as? SwyxLoginViewModel.PasswordResetUiState.Error)?.message

            ForgotPasswordFillEmailScreen(
                loginViewModel = model,
                navController = controller,
                isLoading = isLoading,
                errorMessage = errorMessage,
                onReturnToLogin = {
                    // Clear the reset state before returning to login
                    model.clearPasswordResetState()
                    controller.popBackStack("login", false)
                },
                onSubmit = { email ->
                    model.requestPasswordReset(email) {
                        // Success callback: show the confirmation screen
                        controller.navigate("forgot_password") {
                            // Keeps repeated success callbacks from stacking a second copy of the
                            // confirmation screen when it is already on top.
                            launchSingleTop = true
                        }
                    }
                }
            )
        }
        composable("dev_menu") {
            DevSettingScreen(
                navController = controller,
                activity = activity
            )
        }
    }
}
