package it.zenvavex.viso

import it.zenvavex.viso.ui.ProtocolloViewModel

/**
 * Riferimento a metodo: ricarica la lista tramite [ProtocolloViewModel.loadList].
 */
class ProtocolloLoadList(
    private val receiver: ProtocolloViewModel
) : () -> Unit {
    /**
     * Takes no arguments; each call reloads the list on the held receiver.
     */
    override fun invoke() {
        receiver.loadList()
    }
}
