/*
 * Immutable record; serieId and note are nullable, and dataScadenza stays a String.
 */
package it.zenvavex.viso.data

data class Promemoria(val id: Int, val serieId: Int?, val titolo: String, val dataScadenza: String, val note: String?)
