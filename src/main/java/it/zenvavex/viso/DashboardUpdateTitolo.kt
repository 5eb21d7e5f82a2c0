/*
 * Forwards each string to DashboardViewModel.updateTitolo as given, empty strings included,
 * unchecked here.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardUpdateTitolo(private val viewModel: DashboardViewModel) : (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.updateTitolo(value)
  }
}
