/*
 * Shows the OTP screen inside a navigation route, driven by the auth view model's UI state
 * collected as Compose state. An entered code is verified through the view model along with the
 * device model name. Going back first resets the view model to login, then pops the back stack to
 * the login route while keeping that route.
 */
package it.zenvavex.viso

import android.os.Build
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.AuthViewModel
import it.zenvavex.viso.ui.OtpScreen

class OtpRouteContent(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val uiState by authViewModel.uiState.collectAsState()
        OtpScreen(
            state = uiState,
            onCodeEntered = { codice: String ->
                onCodeEntered(authViewModel, navController, codice)
            },
            onBack = {
                authViewModel.backToLogin()
                navController.popBackStack(ROUTE_LOGIN, inclusive = false)
            }
        )
    }

    private fun onCodeEntered(model: AuthViewModel, controller: NavHostController, codice: String) {
        model.verifyOtp(codice, Build.MODEL) { _ ->
            controller.navigate(ROUTE_CHAT) {
                // Inclusive also removes the login entry and everything above it, so Back from
                // chat does not return to them.
                popUpTo(ROUTE_LOGIN) { inclusive = true }
            }
        }
    }
}
