package it.zenvavex.viso.data

/**
 * Success carries nothing, while Error carries only a message.
 */
sealed interface ChatActionResult {
    data object Success : ChatActionResult
    data class Error(val message: String) : ChatActionResult
}
