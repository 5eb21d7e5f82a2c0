package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * The protocollo id is forwarded as given, with no check here.
 */
internal class ChatAttachProtocollo(private val viewModel: ChatViewModel) : (Int) -> Unit {
  override fun invoke(protocolloId: Int) {
    viewModel.attachProtocollo(protocolloId)
  }
}
