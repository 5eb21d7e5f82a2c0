/*
 * Three recurrence kinds, each carrying its lowercase string in valore.
 */
package it.zenvavex.viso.data

enum class TipoRicorrenza(val valore: String) {
    NESSUNA("nessuna"),
    MENSILE("mensile"),
    INTERVALLO_GIORNI("intervallo_giorni")
}
