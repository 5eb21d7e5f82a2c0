/*
 * Renders the login route and moves to the OTP route once the auth view model's state reaches the
 * OTP step; the class keeps the view model and nav controller so that invoke can read state and
 * navigate.
 */
package it.zenvavex.viso

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.AuthStep
import it.zenvavex.viso.ui.AuthViewModel
import it.zenvavex.viso.ui.LoginScreen

internal class AuthRouteContent(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val authState by authViewModel.uiState.collectAsState()
        // Because the effect is keyed on the step, it reruns only when the step changes, so it
        // navigates once per move into OTP rather than on every recomposition.
        LaunchedEffect(authState.step) {
            if (authState.step == AuthStep.OTP) {
                navController.navigate(ROUTE_OTP)
            }
        }
        LoginScreen(
            state = authState,
            onLogin = authViewModel::login
        )
    }
}
