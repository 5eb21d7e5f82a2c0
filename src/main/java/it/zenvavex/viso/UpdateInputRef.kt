/*
 * Forwards each input text change unchanged to updateInput on the chat view model.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class UpdateInputRef(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateInput(text)
    }
}
