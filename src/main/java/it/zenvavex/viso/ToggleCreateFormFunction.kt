/*
 * Wraps VertenzeViewModel.toggleCreateForm as a () -> Unit callback object.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

internal class ToggleCreateFormFunction(private val viewModel: VertenzeViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.toggleCreateForm()
	}
}
