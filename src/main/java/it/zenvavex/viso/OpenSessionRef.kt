package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the session id with no check at this point.
 */
internal class OpenSessionRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(sessionId: Int) {
        viewModel.openSession(sessionId)
    }
}
