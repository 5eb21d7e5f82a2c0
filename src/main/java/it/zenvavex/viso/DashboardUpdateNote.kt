/*
 * Forwards each string to DashboardViewModel.updateNote as given, empty strings included,
 * unchecked here.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardUpdateNote(private val viewModel: DashboardViewModel) : (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.updateNote(value)
  }
}
