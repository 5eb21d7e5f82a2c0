package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Forwards the message id with no check at this point.
 */
internal class OpenRatingCommentRef(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(messageId: Int) {
        viewModel.openRatingComment(messageId)
    }
}
