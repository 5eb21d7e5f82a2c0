/*
 * Passes each String it receives, unchanged, to VertenzeViewModel.updateOggetto.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class UpdateOggettoFunction(private val viewModel: VertenzeViewModel) : (String) -> Unit {
	override fun invoke(value: String) {
		viewModel.updateOggetto(value)
	}
}
