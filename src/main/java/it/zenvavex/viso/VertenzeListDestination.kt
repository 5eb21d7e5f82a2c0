/*
 * Composable navigation destination for the vertenze list that observes the view model's list
 * state and renders VertenzeListScreen with it. Edits, search, filtering and the create form go
 * back to the same view model through function objects. Back, detail and faldoni actions drive the
 * navigation controller instead.
 */
package it.zenvavex.viso

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.VertenzeListScreen
import it.zenvavex.viso.ui.VertenzeViewModel

class VertenzeListDestination(
    private val vertenzeViewModel: VertenzeViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Collecting the state means each new listState value recomposes this destination, so the
        // screen shows the latest list.
        val state by vertenzeViewModel.listState.collectAsState()
        // The detail route appends the value passed to onOpenDetail, so a value of 7 opens
        // "vertenze/7".
        VertenzeListScreen(
            state = state,
            onBack = { navController.popBackStack() },
            onLoad = LoadListFunction(vertenzeViewModel),
            onOpenDetail = { navController.navigate("vertenze/$it") },
            onOpenFaldoni = { navController.navigate(ROUTE_FALDONI) },
            onSearchChange = UpdateSearchFunction(vertenzeViewModel),
            onSearch = SearchFunction(vertenzeViewModel),
            onStatoFiltroChange = UpdateStatoFiltroFunction(vertenzeViewModel),
            onToggleCreateForm = ToggleCreateFormFunction(vertenzeViewModel),
            onDipendenteNomeChange = UpdateDipendenteNomeFunction(vertenzeViewModel),
            onAziendaChange = UpdateAziendaFunction(vertenzeViewModel),
            onOggettoChange = UpdateOggettoFunction(vertenzeViewModel),
            onDataAperturaChange = UpdateDataAperturaFunction(vertenzeViewModel),
            onSubmitCreate = SubmitCreateFunction(vertenzeViewModel),
    )
    }
}
