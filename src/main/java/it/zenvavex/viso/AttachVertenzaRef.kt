package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the vertenza index with no bounds check at this point.
 */
internal class AttachVertenzaRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(vertenzaIndex: Int) {
        viewModel.attachVertenza(vertenzaIndex)
    }
}
