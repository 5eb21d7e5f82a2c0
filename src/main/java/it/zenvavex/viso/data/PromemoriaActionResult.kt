package it.zenvavex.viso.data

/**
 * Success carries nothing, while Error carries only a message.
 */
sealed interface PromemoriaActionResult {
    data object Success : PromemoriaActionResult
    data class Error(val message: String) : PromemoriaActionResult
}
