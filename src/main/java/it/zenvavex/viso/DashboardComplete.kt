package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

/**
 * The index is forwarded as given, with no bounds check here.
 */
internal class DashboardComplete(private val viewModel: DashboardViewModel) : (Int) -> Unit {
  override fun invoke(index: Int) {
    viewModel.complete(index)
  }
}
