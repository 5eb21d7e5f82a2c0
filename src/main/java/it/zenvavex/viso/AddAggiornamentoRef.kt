/*
 * Exposes VertenzeViewModel.addAggiornamento as an (Int) -> Unit function that takes a vertenza
 * id.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class AddAggiornamentoRef(private val viewModel: VertenzeViewModel) : (Int) -> Unit {
    override fun invoke(vertenzaId: Int) = viewModel.addAggiornamento(vertenzaId)
}
