package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the session id with no check or confirmation.
 */
internal class DeleteSessionRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(sessionId: Int) {
        viewModel.deleteSession(sessionId)
    }
}
