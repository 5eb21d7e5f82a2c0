/*
 * Holds the dashboard's whole state as one immutable value: the reminder list, loading and
 * submitting flags, an optional error, and the text and recurrence fields of the reminder form.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.Promemoria
import it.zenvavex.viso.data.TipoRicorrenza

/**
 * Every field has a default, so DashboardUiState() is an empty, idle state; dates and the day
 * interval are held as raw strings, not parsed values.
 */
data class DashboardUiState(
    val items: List<Promemoria> = emptyList(),
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val errorMessage: String? = null,
    val titolo: String = "",
    val dataScadenza: String = "",
    val note: String = "",
    val editingId: Int? = null,
    val editingSerieId: Int? = null,
    val tipoRicorrenza: TipoRicorrenza = TipoRicorrenza.NESSUNA,
    val intervalloGiorni: String = "",
    val ripetiFinoAl: String = "",
    val ambitoDialogTarget: AmbitoDialogTarget? = null,
)
