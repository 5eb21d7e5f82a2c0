/*
 * Exposes VertenzeViewModel.assignFaldone as an (Int, Int?) -> Unit function, and a null faldone
 * id is passed straight through.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class AssignFaldoneRef(private val viewModel: VertenzeViewModel) : (Int, Int?) -> Unit {
    override fun invoke(id: Int, faldoneId: Int?) = viewModel.assignFaldone(id, faldoneId)
}
