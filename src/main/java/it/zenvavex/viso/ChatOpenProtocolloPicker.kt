/*
 * Wraps ChatViewModel.openProtocolloPicker as a no-argument callback tied to the view model given
 * at construction.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

internal class ChatOpenProtocolloPicker(private val viewModel: ChatViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.openProtocolloPicker()
  }
}
