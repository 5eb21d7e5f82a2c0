package it.zenvavex.viso.data

/**
 * Summary of a chat session.
 */
data class ChatSessionSummary(
    val id: Int,
    val titolo: String,
    val messaggi: Int,
    val ultimoMessaggioAt: String,
)
