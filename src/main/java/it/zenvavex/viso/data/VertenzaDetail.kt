/*
 * Pairs one vertenza with its update history as read by show.
 */
package it.zenvavex.viso.data

data class VertenzaDetail(
    val vertenza: Vertenza,
    val aggiornamenti: List<Aggiornamento>,
)
