/*
 * Forwards each rating comment text change unchanged to updateRatingComment on the chat view
 * model.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class UpdateRatingCommentRef(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateRatingComment(text)
    }
}
