/*
 * Passes each String it receives, unchanged, to VertenzeViewModel.updateSearch.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class UpdateSearchFunction(private val viewModel: VertenzeViewModel) : (String) -> Unit {
	override fun invoke(value: String) {
		viewModel.updateSearch(value)
	}
}
