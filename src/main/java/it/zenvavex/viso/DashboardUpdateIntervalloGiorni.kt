/*
 * Forwards each string to DashboardViewModel.updateIntervalloGiorni as given; no parsing or range
 * check happens here.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardUpdateIntervalloGiorni(private val viewModel: DashboardViewModel) :
    (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.updateIntervalloGiorni(value)
  }
}
