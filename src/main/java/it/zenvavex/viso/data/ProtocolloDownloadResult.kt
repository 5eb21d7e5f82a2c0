/*
 * A sealed result: Success carries a file name, MIME type and bytes, while Error carries only a
 * message.
 */
package it.zenvavex.viso.data

sealed interface ProtocolloDownloadResult {
    data class Success(
        val nomeFile: String,
        val mimeType: String,
        val bytes: ByteArray,
    ) : ProtocolloDownloadResult

    data class Error(val message: String) : ProtocolloDownloadResult
}
