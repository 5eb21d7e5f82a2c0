/*
 * Immutable record of one numbered, yearly entry with its direction, date, counterpart, subject,
 * and optional note, file, vertenza link and author names.
 */
package it.zenvavex.viso.data

data class ProtocolloVoce(
    val id: Int,
    val numero: Int,
    val anno: Int,
    val direzione: String,
    val dataProtocollo: String,
    val mittenteDestinatario: String,
    val oggetto: String,
    val note: String?,
    val nomeFile: String?,
    val vertenzaId: Int?,
    val fascicoloNome: String?,
    val autoreNome: String?,
    val autoreCognome: String?
) {
    /**
     * True only when nomeFile is non-null and not blank, so an empty name means no file.
     */
    val hasFile: Boolean get() = !nomeFile.isNullOrBlank()
}
