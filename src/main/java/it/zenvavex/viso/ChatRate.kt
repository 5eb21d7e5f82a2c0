package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Message id and valutazione are forwarded together, unvalidated here.
 */
internal class ChatRate(private val viewModel: ChatViewModel) : (Int, String) -> Unit {
  override fun invoke(messageId: Int, valutazione: String) {
    viewModel.rate(messageId, valutazione)
  }
}
