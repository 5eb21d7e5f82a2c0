/*
 * Result of a single chat attachment operation: the new id and file name, or an error message.
 */
package it.zenvavex.viso.data

sealed interface ChatAttachResult {
    data class Success(val id: Int, val nomeFile: String) : ChatAttachResult
    data class Error(val message: String) : ChatAttachResult
}
