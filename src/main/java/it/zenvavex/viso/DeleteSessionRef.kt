package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the session index with no bounds check or confirmation.
 */
internal class DeleteSessionRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(sessionIndex: Int) {
        viewModel.deleteSession(sessionIndex)
    }
}
