/*
 * Forwards a nullable tone string, null included, unchanged to updateTono on the chat view model.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class UpdateTonoRef(private val viewModel: ChatViewModel) : (String?) -> Unit {
    override fun invoke(tono: String?) {
        viewModel.updateTono(tono)
    }
}
