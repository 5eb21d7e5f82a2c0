/*
 * Passes each String it receives, unchanged, to VertenzeViewModel.updateDipendenteNome as a
 * (String) -> Unit.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class UpdateDipendenteNomeFunction(private val viewModel: VertenzeViewModel) : (String) -> Unit {
	override fun invoke(value: String) {
		viewModel.updateDipendenteNome(value)
	}
}
