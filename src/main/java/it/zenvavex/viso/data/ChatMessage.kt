/*
 * Value for one chat message, where `fonte` and `valutazione` may be null.
 */
package it.zenvavex.viso.data

data class ChatMessage(
    val id: Int,
    val ruolo: String,
    val contenuto: String,
    val fonte: String?,
    val valutazione: String?,
    val preferito: Boolean,
)
