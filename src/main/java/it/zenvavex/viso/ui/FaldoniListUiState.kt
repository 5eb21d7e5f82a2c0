/*
 * Immutable state for a list screen, empty by default: no items, no error, idle flags and a hidden
 * create form whose two inputs start blank.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.Faldone

data class FaldoniListUiState(
    val faldoni: List<Faldone> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val showCreateForm: Boolean = false,
    val titolo: String = "",
    val descrizione: String = "",
    val submitting: Boolean = false,
)
