/*
 * Forwards a nullable reference string, null included, unchanged to updateRiferimentoCcnl on the
 * chat view model.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class UpdateRiferimentoCcnlRef(private val viewModel: ChatViewModel) : (String?) -> Unit {
    override fun invoke(riferimento: String?) {
        viewModel.updateRiferimentoCcnl(riferimento)
    }
}
