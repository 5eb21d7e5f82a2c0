/*
 * Immutable state for a detail screen, empty by default: no detail, no error, idle flags and a
 * blank rename input.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.FaldoneDetail

data class FaldoneDetailUiState(
    val detail: FaldoneDetail? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val renamingTitle: String = "",
    val submitting: Boolean = false,
)
