/*
 * Forwards each string to DashboardViewModel.updateRipetiFinoAl as given, with no parsing or check
 * here.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardUpdateRipetiFinoAl(private val viewModel: DashboardViewModel) :
    (String) -> Unit {
  override fun invoke(value: String) {
    viewModel.updateRipetiFinoAl(value)
  }
}
