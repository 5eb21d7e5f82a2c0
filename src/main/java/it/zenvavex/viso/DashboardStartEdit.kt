/*
 * Adapts DashboardViewModel.startEdit into a (Promemoria) -> Unit callback, passing each item
 * through unchanged.
 */
package it.zenvavex.viso

import it.zenvavex.viso.data.Promemoria
import it.zenvavex.viso.ui.DashboardViewModel

internal class DashboardStartEdit(private val viewModel: DashboardViewModel) : (Promemoria) -> Unit {
  override fun invoke(promemoria: Promemoria) {
    viewModel.startEdit(promemoria)
  }
}
