/*
 * Passes each String it receives, unchanged, to VertenzeViewModel.updateDataApertura as a (String)
 * -> Unit.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class UpdateDataAperturaFunction(private val viewModel: VertenzeViewModel) : (String) -> Unit {
	override fun invoke(value: String) {
		viewModel.updateDataApertura(value)
	}
}
