package it.zenvavex.viso

import it.zenvavex.viso.ui.ProtocolloViewModel

/**
 * Callback del selettore anno: riferimento a metodo di [ProtocolloViewModel]
 * che aggiorna il filtro anno.
 */
class ProtocolloFiltroAnno(
    private val receiver: ProtocolloViewModel
) : (Int?) -> Unit {
    /**
     * A null anno is passed through unchanged to updateFiltroAnno.
     */
    override fun invoke(anno: Int?) {
        receiver.updateFiltroAnno(anno)
    }
}
