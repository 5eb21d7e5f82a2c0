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
    // onReload runs.
    val s by faldoniViewModel.listState.collectAsState()
    FaldoniListScreen(
        state = s,
        onBack = { navController.popBackStack() },
        onReload = { faldoniViewModel.loadList() },
        onNavigateDetail = { id -> navController.navigate("faldoni/$id") },
        onToggleCreate = { faldoniViewModel.toggleCreateForm() },
        onNewTitoloChange = { faldoniViewModel.updateTitolo(it) },
        onNewDescrizioneChange = { faldoniViewModel.updateDescrizione(it) },
        onSubmit = { faldoniViewModel.submitCreate() }
    )
}

}
