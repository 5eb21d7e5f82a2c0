/*
 * Shows the dashboard destination by connecting a DashboardViewModel to DashboardScreen. The view
 * model's uiState is collected as Compose state and handed to the screen. Each action the screen
 * reports goes to a remembered Dashboard-prefixed object built around the view model. The back
 * action pops the NavHostController's back stack. Both collaborators come in once through the
 * constructor, and invoke keeps no state beyond what remember caches.
 */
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
 * Holds one view model and nav controller pair, which every invoke call reuses.
 */
internal class DashboardNavContent(
	private val dashboardViewModel: DashboardViewModel,
	private val navController: NavHostController,
) {
	/**
	 * Declared as an operator so an instance can be called directly like a composable function.
	 */
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		backStackEntry: NavBackStackEntry
	) {
		// collectAsState subscribes to the uiState flow, and each new value recomposes this
		// function so DashboardScreen receives the latest state.
		val uiState by dashboardViewModel.uiState.collectAsState()
		// popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit lambda;
		// keying on navController keeps one instance across recompositions.
		val onBackClick = remember(navController) { { navController.popBackStack(); Unit } }

		// Each callback is remembered against the view model, so recompositions pass the same
		// callback instance to DashboardScreen, and a new view model yields fresh ones.
		val dashOnLoad = remember(dashboardViewModel) { DashboardLoad(dashboardViewModel) }
		val dashOnTitolo = remember(dashboardViewModel) { DashboardUpdateTitolo(dashboardViewModel) }
		val dashOnDataScadenza = remember(dashboardViewModel) { DashboardUpdateDataScadenza(dashboardViewModel) }
		val dashOnNote = remember(dashboardViewModel) { DashboardUpdateNote(dashboardViewModel) }
		val dashOnTipoRicorrenza = remember(dashboardViewModel) { DashboardUpdateTipoRicorrenza(dashboardViewModel) }
		val dashOnIntervalloGiorni = remember(dashboardViewModel) { DashboardUpdateIntervalloGiorni(dashboardViewModel) }
		val dashOnRipetiFinoAl = remember(dashboardViewModel) { DashboardUpdateRipetiFinoAl(dashboardViewModel) }
		val dashOnStartEdit = remember(dashboardViewModel) { DashboardStartEdit(dashboardViewModel) }
		val dashOnCancelEdit = remember(dashboardViewModel) { DashboardCancelEdit(dashboardViewModel) }
		val dashOnSubmit = remember(dashboardViewModel) { DashboardSubmit(dashboardViewModel) }
		val dashOnComplete = remember(dashboardViewModel) { DashboardComplete(dashboardViewModel) }
		val dashOnRequestDelete = remember(dashboardViewModel) { DashboardRequestDelete(dashboardViewModel) }
		val dashOnConfermaAmbito = remember(dashboardViewModel) { DashboardConfermaAmbito(dashboardViewModel) }
		val dashOnAnnullaAmbitoDialog = remember(dashboardViewModel) { DashboardAnnullaAmbitoDialog(dashboardViewModel) }
		// Each slot gets the object built from the matching class; for example, onConfermaAmbito
		// receives the instance made by DashboardConfermaAmbito.
		DashboardScreen(
			uiState = uiState,
			onBackClick = onBackClick,
			onLoad = dashOnLoad,
			onTitoloChange = dashOnTitolo,
			onDataScadenzaChange = dashOnDataScadenza,
			onNoteChange = dashOnNote,
			onTipoRicorrenzaChange = dashOnTipoRicorrenza,
			onIntervalloGiorniChange = dashOnIntervalloGiorni,
			onRipetiFinoAlChange = dashOnRipetiFinoAl,
			onStartEdit = dashOnStartEdit,
			onCancelEdit = dashOnCancelEdit,
			onSubmit = dashOnSubmit,
			onComplete = dashOnComplete,
			onRequestDelete = dashOnRequestDelete,
			onConfermaAmbito = dashOnConfermaAmbito,
			onAnnullaAmbitoDialog = dashOnAnnullaAmbitoDialog,
		)
	}
}
