/*
 * Value holding a chat attachment's id, file name and type string.
 */
package it.zenvavex.viso.data

data class ChatAttachment(
    val id: Int,
    val nomeFile: String,
    val tipo: String,
)
