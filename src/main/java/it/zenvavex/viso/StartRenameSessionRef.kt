package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the session id and current title together, both unchecked here.
 */
internal class StartRenameSessionRef(private val viewModel: ChatViewModel) : (Int, String) -> Unit {
    override fun invoke(
        sessionId: Int,
        currentTitle: String,
    ) {
        viewModel.startRenameSession(sessionId, currentTitle)
    }
}
