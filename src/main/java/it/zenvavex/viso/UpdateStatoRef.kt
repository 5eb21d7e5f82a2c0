/*
 * Exposes VertenzeViewModel.updateStato as an (Int, String) -> Unit function that takes an id and
 * the new stato.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class UpdateStatoRef(private val viewModel: VertenzeViewModel) : (Int, String) -> Unit {
    override fun invoke(id: Int, stato: String) =
        viewModel.updateStato(id, stato)
}
