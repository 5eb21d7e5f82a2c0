/*
 * Wraps ChatViewModel.closeProtocolloPicker as a no-argument callback tied to the view model given
 * at construction.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class ChatCloseProtocolloPicker(private val viewModel: ChatViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.closeProtocolloPicker()
  }
}
