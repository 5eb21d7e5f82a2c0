/*
 * Builds the composable content for a protocollo detail route: it reads the numeric id argument,
 * collects the protocollo detail state and the vertenze list as Compose state, and passes both,
 * plus view model and navigation callbacks, to ProtocolloDetailScreen, so each emission from
 * either view model recomposes the screen.
 */
package it.zenvavex.viso

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.ProtocolloDetailScreen
import it.zenvavex.viso.ui.ProtocolloViewModel
import it.zenvavex.viso.ui.VertenzeViewModel

/**
 * Holds the two view models and the controller so the content lambda can reach them on every
 * recomposition.
 */
internal class ProtocolloDetailDestination(
    private val protocolloViewModel: ProtocolloViewModel,
    private val vertenzeViewModel: VertenzeViewModel,
    private val navController: NavHostController,
) {

    /**
     * With no arguments bundle, or no "id" key (getInt then returns 0), the id falls back to 0;
     * opening vertenza 7 navigates to the route "vertenze/7".
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val protocolloId = entry.arguments?.getInt("id") ?: 0
        val detailState = protocolloViewModel.detailState.collectAsState()
        val vertenzeState = vertenzeViewModel.listState.collectAsState()
        // The vertenze list is loaded once when the screen enters composition.
        LaunchedEffect(Unit) { vertenzeViewModel.loadList() }
        ProtocolloDetailScreen(
            protocolloId = protocolloId,
            uiState = detailState.value,
            vertenzeDisponibili = vertenzeState.value.vertenze,
            onBack = { navController.popBackStack() },
            onLoad = protocolloViewModel::loadDetail,
            onOpenVertenza = { id -> navController.navigate("vertenze/$id") },
            onAssignFascicolo = protocolloViewModel::assignFascicolo,
            onDownload = protocolloViewModel::download,
            onDownloadHandled = protocolloViewModel::clearDownloadedFile,
        )
    }
}
