/*
 * Wraps deleteAllHistory on the chat view model as a callback, with no confirmation here.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class DeleteAllHistoryRef(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.deleteAllHistory()
    }
}
