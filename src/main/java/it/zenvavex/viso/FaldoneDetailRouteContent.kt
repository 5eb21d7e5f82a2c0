/*
 * Shows the detail screen for one faldone. Its id comes from the back stack arguments and its
 * state from the view model's detailState. Callbacks go either to view model methods or to the nav
 * controller.
 */
package it.zenvavex.viso

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.FaldoneDetailScreen
import it.zenvavex.viso.ui.FaldoniViewModel

internal class FaldoneDetailRouteContent(
    private val faldoniViewModel: FaldoniViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without an arguments bundle the id is 0; Bundle.getInt also returns 0 when the "id" key
        // is absent.
        val faldoneId = backStackEntry.arguments?.getInt("id") ?: 0
        val detailState by faldoniViewModel.detailState.collectAsState()
        // Delete passes the view model a callback that pops the back stack, so the screen closes
        // only when the view model invokes it.
        FaldoneDetailScreen(
            faldoneId = faldoneId,
            detailState = detailState,
            onBack = { navController.popBackStack() },
            onRetry = faldoniViewModel::loadDetail,
            onVertenzaClick = { targetId -> navController.navigate("vertenze/$targetId") },
            onRenamingTitleChange = faldoniViewModel::updateRenamingTitle,
            onRename = faldoniViewModel::rename,
            onDelete = { id -> faldoniViewModel.delete(id) { navController.popBackStack() } }
        )
    }
}
