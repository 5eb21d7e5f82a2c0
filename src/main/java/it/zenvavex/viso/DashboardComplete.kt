package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

/**
 * The id is forwarded as given, with no check here.
 */
internal class DashboardComplete(private val viewModel: DashboardViewModel) : (Int) -> Unit {
  override fun invoke(id: Int) {
    viewModel.complete(id)
  }
}
