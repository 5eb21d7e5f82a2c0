package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * The index is forwarded as given, with no range check here.
 */
internal class ChatAttachProtocollo(private val viewModel: ChatViewModel) : (Int) -> Unit {
  override fun invoke(index: Int) {
    viewModel.attachProtocollo(index)
  }
}
