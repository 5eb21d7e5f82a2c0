package it.zenvavex.viso.ui

import it.zenvavex.viso.data.SuggestedDocument

/** Un messaggio così com'è mostrato in chat: testo accumulato più metadati utili. */
data class DisplayMessage(
    val id: Int?,
    val role: String,
    val text: String,
    val isStreaming: Boolean = false,
    val fonte: String? = null,
    val valutazione: String? = null,
    val documentiSuggeriti: List<SuggestedDocument> = emptyList(),
)
