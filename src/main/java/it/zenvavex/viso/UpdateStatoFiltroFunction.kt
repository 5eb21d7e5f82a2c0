/*
 * Passes each String it receives, unchanged, to VertenzeViewModel.updateStatoFiltro as a (String)
 * -> Unit.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class UpdateStatoFiltroFunction(private val viewModel: VertenzeViewModel) : (String) -> Unit {
	override fun invoke(value: String) {
		viewModel.updateStatoFiltro(value)
	}
}
