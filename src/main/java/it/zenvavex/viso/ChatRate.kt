package it.zenvavex.viso

import it.zenvavex.viso.ui.ChatViewModel

/**
 * Rating and note are forwarded together, unvalidated and untrimmed here.
 */
internal class ChatRate(private val viewModel: ChatViewModel) : (Int, String) -> Unit {
  override fun invoke(rating: Int, note: String) {
    viewModel.rate(rating, note)
  }
}
