/*
 * Immutable pair of an integer id and a titolo, compared by value.
 */
package it.zenvavex.viso.data

data class SuggestedDocument(
    val id: Int,
    val titolo: String
)
