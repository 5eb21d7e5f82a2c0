/*
 * Wraps DashboardViewModel.submit as a no-argument callback tied to the view model given at
 * construction.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardSubmit(private val viewModel: DashboardViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.submit()
  }
}
