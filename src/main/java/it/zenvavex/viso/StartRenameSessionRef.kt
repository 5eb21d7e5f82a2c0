package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the index and current title together, both unchecked here.
 */
internal class StartRenameSessionRef(private val viewModel: ChatViewModel) : (Int, String) -> Unit {
    override fun invoke(
        sessionIndex: Int,
        currentTitle: String,
    ) {
        viewModel.startRenameSession(sessionIndex, currentTitle)
    }
}
