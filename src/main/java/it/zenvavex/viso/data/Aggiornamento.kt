/*
 * Immutable record holding an id, date text, a description and three nullable string fields.
 */
package it.zenvavex.viso.data

data class Aggiornamento(
    val id: Int,
    val data: String,
    val descrizione: String,
    val esito: String?,
    val createdAt: String,
    val autoreNome: String?,
    val autoreCognome: String?,
)
