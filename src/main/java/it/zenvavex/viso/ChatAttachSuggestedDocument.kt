/*
 * Adapts ChatViewModel.attachSuggestedDocument into a (SuggestedDocument) -> Unit callback,
 * passing each document through unchanged.
 */
package it.zenvavex.viso

import it.zenvavex.viso.data.SuggestedDocument
import it.zenvavex.viso.ui.ChatViewModel

internal class ChatAttachSuggestedDocument(private val viewModel: ChatViewModel) :
    (SuggestedDocument) -> Unit {
  override fun invoke(document: SuggestedDocument) {
    viewModel.attachSuggestedDocument(document)
  }
}
