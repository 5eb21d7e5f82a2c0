/*
 * Exposes VertenzeViewModel.updateAggDescrizione as a (String) -> Unit function that receives the
 * edited text.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class UpdateAggDescrizioneRef(
    private val viewModel: VertenzeViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.updateAggDescrizione(text)
}
