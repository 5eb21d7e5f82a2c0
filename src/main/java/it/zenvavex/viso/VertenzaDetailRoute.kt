package it.zenvavex.viso

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.FaldoniViewModel
import it.zenvavex.viso.ui.VertenzaDetailScreen
import it.zenvavex.viso.ui.VertenzeViewModel

internal class VertenzaDetailRoute(
    private val vertenzeViewModel: VertenzeViewModel,
    private val faldoniViewModel: FaldoniViewModel,
    private val navController: NavHostController
) {
@Composable
operator fun invoke(backStackEntry: NavBackStackEntry) {
    // A missing arguments bundle or "id" key yields 0, so the screen then receives 0 as its id.
    val id = backStackEntry.arguments?.getInt("id") ?: 0
    val detail by vertenzeViewModel.detailState.collectAsState()
    val faldoniState by faldoniViewModel.listState.collectAsState()

    // Load the faldoni list passed to the detail screen
    LaunchedEffect(Unit) { FaldoniLoadListAction(faldoniViewModel)(this) }

    // Arguments are positional, so their order must match VertenzaDetailScreen's parameters.
    // Delete pops the back stack only once the view model invokes onSuccess, not straight after
    // the call.
    VertenzaDetailScreen(
        id,
        detail,
        faldoniState.faldoni,
        { navController.popBackStack() },
        LoadDetailRef(vertenzeViewModel),
        UpdateStatoRef(vertenzeViewModel),
        { vertenzaId -> vertenzeViewModel.deleteVertenza(vertenzaId, onSuccess = { navController.popBackStack() }) },
        AddAggiornamentoRef(vertenzeViewModel),
        DeleteAggiornamentoRef(vertenzeViewModel),
        UpdateAggDataRef(vertenzeViewModel),
        UpdateAggDescrizioneRef(vertenzeViewModel),
        UpdateAggEsitoRef(vertenzeViewModel),
        AssignFaldoneRef(vertenzeViewModel)
    )
}

}
