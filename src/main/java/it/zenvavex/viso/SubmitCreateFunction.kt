/*
 * Wraps VertenzeViewModel.submitCreate as a () -> Unit callback object.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class SubmitCreateFunction(private val viewModel: VertenzeViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.submitCreate()
	}
}
