/*
 * Passes each String it receives, unchanged, to VertenzeViewModel.updateAzienda.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class UpdateAziendaFunction(private val viewModel: VertenzeViewModel) : (String) -> Unit {
	override fun invoke(value: String) {
		viewModel.updateAzienda(value)
	}
}
