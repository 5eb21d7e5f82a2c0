package it.zenvavex.viso.ui

import it.zenvavex.viso.data.Aggiornamento
import it.zenvavex.viso.data.Vertenza

/** Stato della schermata dettaglio vertenza. */
data class VertenzaDetailUiState(
    val vertenza: Vertenza? = null,
    val aggiornamenti: List<Aggiornamento> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val aggData: String = "",
    val aggDescrizione: String = "",
    val aggEsito: String? = null,
    val submitting: Boolean = false,
)
