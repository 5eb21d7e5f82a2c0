/*
 * Wraps newConversation on the chat view model as a no-argument callback.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class NewConversationRef(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newConversation()
    }
}
