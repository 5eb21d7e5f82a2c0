/*
 * Wraps VertenzeViewModel.loadList as a () -> Unit callback object.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class LoadListFunction(private val viewModel: VertenzeViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.loadList()
	}
}
