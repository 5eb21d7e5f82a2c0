package it.zenvavex.viso

import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardRequestDelete(private val viewModel: DashboardViewModel) :
    (Int, Int?) -> Unit {
  /**
   * A null serieId is forwarded as null, unchanged.
   */
  override fun invoke(id: Int, serieId: Int?) {
    viewModel.requestDelete(id, serieId)
  }
}
