package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * The attachment id is passed through unchanged; nothing here checks it against the attachment list.
 */
internal class ChatRemoveAttachment(private val viewModel: ChatViewModel) : (Int) -> Unit {
  override fun invoke(attachmentId: Int) {
    viewModel.removeAttachment(attachmentId)
  }
}
