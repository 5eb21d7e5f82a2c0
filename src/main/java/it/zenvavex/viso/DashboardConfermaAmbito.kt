/*
 * Adapts DashboardViewModel.confermaAmbito into an (AmbitoModifica) -> Unit callback, passing each
 * value through unchanged.
 */
package it.zenvavex.viso

import it.zenvavex.viso.data.AmbitoModifica
import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardConfermaAmbito(private val viewModel: DashboardViewModel) :
    (AmbitoModifica) -> Unit {
  override fun invoke(ambito: AmbitoModifica) {
    viewModel.confermaAmbito(ambito)
  }
}
