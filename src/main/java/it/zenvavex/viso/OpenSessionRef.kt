package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the session index with no bounds check at this point.
 */
internal class OpenSessionRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(sessionIndex: Int) {
        viewModel.openSession(sessionIndex)
    }
}
