/*
 * Forwards each title change unchanged to updateRenamingTitle on the chat view model during a
 * rename.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class UpdateRenamingTitleRef(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.updateRenamingTitle(title)
    }
}
