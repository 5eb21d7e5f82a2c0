/*
 * Provides the composable content for the protocollo list route, feeding the view model's list
 * state into ProtocolloListScreen and routing its events: list loading and the three filter
 * changes go through wrapper objects built around the view model, while search submission and
 * navigation are wired directly.
 */
package it.zenvavex.viso

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.ProtocolloListScreen
import it.zenvavex.viso.ui.ProtocolloViewModel

internal class ProtocolloListDestination(
    private val protocolloViewModel: ProtocolloViewModel,
    private val navController: NavHostController,
) {

    /**
     * The list state is collected and read inside the lambda, so each new value recomposes it;
     * opening item 12 navigates to "protocollo/12".
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProtocolloListScreen(
            state = protocolloViewModel.listState.collectAsState().value,
            onBack = { navController.popBackStack() },
            onLoadList = ProtocolloLoadList(protocolloViewModel),
            onOpenDetail = { id -> navController.navigate("protocollo/$id") },
            onFiltroAnnoChange = ProtocolloFiltroAnno(protocolloViewModel),
            onFiltroDirezioneChange = ProtocolloFiltroDirezione(protocolloViewModel),
            onFiltroSearchChange = ProtocolloFiltroSearch(protocolloViewModel),
            onSubmitSearch = protocolloViewModel::submitSearch,
        )
    }
}
