package it.zenvavex.viso.ui

import it.zenvavex.viso.data.ProtocolloVoce

/**
 * Immutable list state; the defaults give an empty, idle list with no filter set.
 */
data class ProtocolloListUiState(
    val items: List<ProtocolloVoce> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val filtroAnno: Int? = null,
    val filtroDirezione: String = "",
    val filtroSearch: String = "",
)
