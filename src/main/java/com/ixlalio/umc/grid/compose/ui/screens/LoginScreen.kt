package com.ixlalio.umc.grid.compose.ui.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ixlalio.umc.grid.compose.ui.activities.ColigoLoginActivity
import com.ixlalio.umc.grid.compose.viewmodel.LoginViewModel

/** The "login" destination of ColigoLoginActivity: its login form with the error banner. */
@Composable
fun LoginScreen(activity: ColigoLoginActivity, viewModel: LoginViewModel, navController: NavHostController) {
    activity.LoginContent(viewModel, navController)
}
