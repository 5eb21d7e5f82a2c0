package it.zenvavex.viso

import it.zenvavex.viso.ui.ProtocolloViewModel

/**
 * Callback della ricerca: aggiorna `filtroSearch` nel ViewModel.
 * Riferimento a metodo di [ProtocolloViewModel].
 */
class ProtocolloFiltroSearch(
    private val receiver: ProtocolloViewModel
) : (String) -> Unit {
    /**
     * Every query, including an empty one, is forwarded unchanged to updateFiltroSearch.
     */
    override fun invoke(query: String) {
        receiver.updateFiltroSearch(query)
    }
}
