/*
 * Shows the faldoni list by collecting the view model's listState as Compose state and passing
 * each screen callback to either the view model or the nav controller. Form edits and submission
 * only call the view model, and the screen redraws whenever listState emits a new value.
 */
package it.zenvavex.viso

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.FaldoniListScreen
import it.zenvavex.viso.ui.FaldoniViewModel

internal class FaldoniRoute(
    private val faldoniViewModel: FaldoniViewModel,
    private val navController: NavHostController
) {
@Composable
operator fun invoke(backStackEntry: NavBackStackEntry) {
    // This route starts no load itself; the list shows whatever listState already holds until
    // onLoad runs.
    val s by faldoniViewModel.listState.collectAsState()
    // Opening a faldone pushes a route built from its id, so id 7 navigates to "faldoni/7".
    FaldoniListScreen(
        uiState = s,
        onBack = { navController.popBackStack() },
        onLoad = { faldoniViewModel.loadList() },
        onOpen = { id -> navController.navigate("faldoni/$id") },
        onToggleCreateForm = { faldoniViewModel.toggleCreateForm() },
        onTitoloChange = { faldoniViewModel.updateTitolo(it) },
        onDescrizioneChange = { faldoniViewModel.updateDescrizione(it) },
        onSubmitCreate = { faldoniViewModel.submitCreate() }
    )
}

}
