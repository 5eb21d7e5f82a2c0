package it.zenvavex.viso

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.DashboardScreen
import it.zenvavex.viso.ui.DashboardViewModel

/**
 * Renders the dashboard destination; the view model and nav controller outlive each recomposition,
 * so callbacks can be cached against them.
 */
internal class DashboardNavContent(
	private val dashboardViewModel: DashboardViewModel,
	private val navController: NavHostController,
) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		backStackEntry: NavBackStackEntry
	) {
		// Collecting here makes every uiState emission recompose this destination with the latest
		// state.
		val uiState by dashboardViewModel.uiState.collectAsState()
		// Keyed on navController so the lambda keeps one identity; the trailing Unit drops
		// popBackStack's Boolean to fit a () -> Unit callback.
		val onBackClick = remember(navController) { { navController.popBackStack(); Unit } }

		// Each reference is remembered against the view model, so recompositions pass the same
		// callback instance to DashboardScreen, and a new view model yields fresh ones.
		val dashOnDashboardCommunicationVertenzeClick = remember(dashboardViewModel) { dashboardViewModel::onDashboardCommunicationVertenzeClick }
		val dashOnLvoFaseApertura = remember(dashboardViewModel) { dashboardViewModel::onLvoFaseAperturaDraft }
		val dashOnLvoFaseAnalisi = remember(dashboardViewModel) { dashboardViewModel::onLvoFaseAnalisiDraft }
		val dashOnLvoFaseTrattativa = remember(dashboardViewModel) { dashboardViewModel::onLvoFaseTrattativaDraft }
		val dashOnLvoFaseContenzioso = remember(dashboardViewModel) { dashboardViewModel::onLvoFaseContenziosoDraft }
		val dashOnLvoTipo = remember(dashboardViewModel) { dashboardViewModel::onLvoTipoDraft }
		val dashOnLvoFonteContabile = remember(dashboardViewModel) { dashboardViewModel::onLvoFonteContabileDraft }
		val dashOnDashboardReperibilitaClick = remember(dashboardViewModel) { dashboardViewModel::onDashboardReperibilitaClick }
		val dashOnLvoTitolo = remember(dashboardViewModel) { dashboardViewModel::onLvoTitoloDraft }
		val dashOnDashboardAnagraficaClick = remember(dashboardViewModel) { dashboardViewModel::onDashboardAnagraficaClick }
		val dashOnLvoDescrizione = remember(dashboardViewModel) { dashboardViewModel::onLvoDescrizioneDraft }
		val dashOnLvoImporto = remember(dashboardViewModel) { dashboardViewModel::onLvoImportoDraft }
		val dashOnLvoUltimaAzione = remember(dashboardViewModel) { dashboardViewModel::onLvoUltimaAzioneDraft }
		val dashOnLvoCreateEntry = remember(dashboardViewModel) { dashboardViewModel::createLvoEntry }
		DashboardScreen(
			uiState = uiState,
			onBackClick = onBackClick,
			onDashboardCommunicationVertenzeClick = dashOnDashboardCommunicationVertenzeClick,
			onLvoFaseAperturaDraft = dashOnLvoFaseApertura,
			onLvoFaseAnalisiDraft = dashOnLvoFaseAnalisi,
			onLvoFaseTrattativaDraft = dashOnLvoFaseTrattativa,
			onLvoFaseContenziosoDraft = dashOnLvoFaseContenzioso,
			onLvoTipoDraft = dashOnLvoTipo,
			onLvoFonteContabileDraft = dashOnLvoFonteContabile,
			onDashboardReperibilitaClick = dashOnDashboardReperibilitaClick,
			onLvoTitoloDraft = dashOnLvoTitolo,
			onDashboardAnagraficaClick = dashOnDashboardAnagraficaClick,
			onLvoDescrizioneDraft = dashOnLvoDescrizione,
			onLvoImportoDraft = dashOnLvoImporto,
			onLvoUltimaAzioneDraft = dashOnLvoUltimaAzione,
			onLvoCreateEntry = dashOnLvoCreateEntry,
		)
	}
}
