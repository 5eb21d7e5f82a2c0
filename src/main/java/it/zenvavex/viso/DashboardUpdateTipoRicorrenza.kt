/*
 * Adapts DashboardViewModel.updateTipoRicorrenza into a (TipoRicorrenza) -> Unit callback, passing
 * each value through unchanged.
 */
package it.zenvavex.viso

import it.zenvavex.viso.data.TipoRicorrenza
import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardUpdateTipoRicorrenza(private val viewModel: DashboardViewModel) :
    (TipoRicorrenza) -> Unit {
  override fun invoke(tipo: TipoRicorrenza) {
    viewModel.updateTipoRicorrenza(tipo)
  }
}
