/*
 * Forwards each search query change unchanged to updateSessionsSearch on the chat view model.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class UpdateSessionsSearchRef(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateSessionsSearch(query)
    }
}
