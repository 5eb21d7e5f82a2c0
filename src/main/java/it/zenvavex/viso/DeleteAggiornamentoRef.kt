/*
 * Exposes VertenzeViewModel.deleteAggiornamento as an (Int, Int) -> Unit function that takes the
 * vertenza id first and then the aggiornamento id.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class DeleteAggiornamentoRef(
    private val viewModel: VertenzeViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(vertenzaId: Int, aggiornamentoId: Int) = viewModel.deleteAggiornamento(vertenzaId, aggiornamentoId)
}
