package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the message index with no bounds check at this point.
 */
internal class OpenRatingCommentRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(messageIndex: Int) {
        viewModel.openRatingComment(messageIndex)
    }
}
