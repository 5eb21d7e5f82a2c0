/*
 * Immutable list-screen state: Vertenza items, loading and error flags, search and filter text,
 * create-form inputs.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.Vertenza

/**
 * Defaults give an empty list, nothing loading, no error and the form hidden.
 */
data class VertenzeListUiState(
    val vertenze: List<Vertenza> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val search: String = "",
    val statoFiltro: String = "",
    val showCreateForm: Boolean = false,
    val dipendenteNome: String = "",
    val azienda: String = "",
    val oggetto: String = "",
    val dataApertura: String = "",
    val submitting: Boolean = false,
)
