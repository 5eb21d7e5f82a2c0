/*
 * Wraps DashboardViewModel.load as a no-argument callback tied to the view model given at
 * construction.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardLoad(private val viewModel: DashboardViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.load()
  }
}
