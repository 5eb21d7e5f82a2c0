package it.zenvavex.viso.data

/**
 * Result of attempting to send a chat question.
 */
sealed interface ChatSendResult {
    /**
     * Suggested documents default to an empty list when not supplied.
     */
    data class Success(
        val answer: String,
        val fonte: String?,
        val messageId: Int,
        val sessionId: Int?,
        val documentiSuggeriti: List<SuggestedDocument> = emptyList(),
    ) : ChatSendResult

    data class Error(val message: String) : ChatSendResult
}
