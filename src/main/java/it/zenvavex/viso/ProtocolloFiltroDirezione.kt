package it.zenvavex.viso

import it.zenvavex.viso.ui.ProtocolloViewModel

/**
 * Callback del selettore direzione: riferimento a metodo di [ProtocolloViewModel]
 * che aggiorna il filtro direzione.
 */
class ProtocolloFiltroDirezione(
    private val receiver: ProtocolloViewModel
) : (String) -> Unit {
    /**
     * Forwards direzione exactly as given, with no validation or mapping.
     */
    override fun invoke(direzione: String) {
        receiver.updateFiltroDirezione(direzione)
    }
}
