package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardRequestDelete(private val viewModel: DashboardViewModel) :
    (Int, Int?) -> Unit {
  /**
   * A null key is forwarded as null, unchanged.
   */
  override fun invoke(index: Int, key: Int?) {
    viewModel.requestDelete(index, key)
  }
}
