/*
 * Wraps VertenzeViewModel.loadList as a () -> Unit, the same call that LoadListFunction makes.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class SearchFunction(private val viewModel: VertenzeViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.loadList()
	}
}
