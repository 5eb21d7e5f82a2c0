package it.zenvavex.viso.data

/**
 * Outcome of a write on vertenze, faldoni or protocollo: Success carries nothing, Error only a message.
 */
sealed interface VertenzeActionResult {
    data object Success : VertenzeActionResult
    data class Error(val message: String) : VertenzeActionResult
}
