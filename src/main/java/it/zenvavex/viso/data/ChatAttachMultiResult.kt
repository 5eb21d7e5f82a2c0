/*
 * Result of a multi-attachment chat operation: the attachment list or an error message.
 */
package it.zenvavex.viso.data

sealed interface ChatAttachMultiResult {
    data class Success(val allegati: List<ChatAttachment>) : ChatAttachMultiResult
    data class Error(val message: String) : ChatAttachMultiResult
}
