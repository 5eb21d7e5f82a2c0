package it.zenvavex.viso.data

/**
 * Un faldone con il conteggio dei fascicoli totali e visibili.
 */
data class Faldone(
    val id: Int,
    val titolo: String,
    val descrizione: String?,
    val fascicoliTotali: Int,
    val fascicoliVisibili: Int,
    val updatedAt: String
)
