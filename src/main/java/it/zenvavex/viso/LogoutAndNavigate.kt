package it.zenvavex.viso

import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.ChatViewModel
import kotlinx.coroutines.CoroutineScope

/** Logs out, starts a fresh conversation and returns to login, clearing the whole back stack. */
private suspend fun logoutAndNavigate(
  activity: MainActivity,
  chatViewModel: ChatViewModel,
  navController: NavHostController
) {
  // Logout finishes before the reset and navigation; if it throws, neither runs.
  activity.appContainer.authRepository.logout()
  chatViewModel.newConversation()
  // Runs only after logout and newConversation have both returned.
  navController.navigate(ROUTE_LOGIN) {
    popUpTo(0) { inclusive = true }
  }
}

/** The block that the chat menu's logout launches: [logoutAndNavigate] with these arguments. */
internal fun logoutBlock(
  activity: MainActivity,
  chatViewModel: ChatViewModel,
  navController: NavHostController
): suspend CoroutineScope.() -> Unit = { logoutAndNavigate(activity, chatViewModel, navController) }
