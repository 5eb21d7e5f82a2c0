package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the vertenza id with no check at this point.
 */
internal class AttachVertenzaRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(vertenzaId: Int) {
        viewModel.attachVertenza(vertenzaId)
    }
}
