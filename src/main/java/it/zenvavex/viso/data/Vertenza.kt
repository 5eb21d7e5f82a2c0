/*
 * Immutable record for one vertenza as the server returns it; parseVertenza fills it, and fields
 * without a default are required in the JSON.
 */
package it.zenvavex.viso.data

data class Vertenza(
    val id: Int,
    val dipendenteNome: String,
    val azienda: String?,
    val oggetto: String,
    val stato: String,
    val dataApertura: String,
    val aggiornamentiCount: Int,
    val uploaderNome: String? = null,
    val uploaderCognome: String? = null,
    val faldoneId: Int? = null,
    val faldoneTitolo: String? = null,
)
