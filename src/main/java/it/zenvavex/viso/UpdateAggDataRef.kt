/*
 * Exposes VertenzeViewModel.updateAggData as a (String) -> Unit function that receives the entered
 * text.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class UpdateAggDataRef(private val viewModel: VertenzeViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.updateAggData(text)
}
