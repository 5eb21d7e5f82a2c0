/*
 * Holds the dashboard screen's state for a list of reminders and for a form that creates a new
 * reminder or edits an existing one, and exposes that state as a read-only StateFlow. The form
 * setters only copy input into the state. When the reminder belongs to a series, submit and
 * requestDelete first park the action in a scope dialog, and confermaAmbito resumes it with the
 * chosen scope. Repository calls run in viewModelScope. Every successful action calls load to
 * refresh the list, while failures only set errorMessage.
 */
package it.zenvavex.viso.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.zenvavex.viso.data.AmbitoModifica
import it.zenvavex.viso.data.DashboardRepository
import it.zenvavex.viso.data.Promemoria
import it.zenvavex.viso.data.PromemoriaActionResult
import it.zenvavex.viso.data.TipoRicorrenza
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DashboardViewModel(
    private val dashboardRepository: DashboardRepository
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy to the latest value instead of
     * overwriting it with a stale one.
     */
    private val _uiState = MutableStateFlow(DashboardUiState())
    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    fun load() {
        // Clearing errorMessage here also hides an earlier error on every refresh, including the
        // refresh that follows a successful action.
        _uiState.update { it.copy(loading = true, errorMessage = null) }
        viewModelScope.launch {
            val items = dashboardRepository.list()
            _uiState.update { it.copy(items = items, loading = false) }
        }
    }

    fun updateTitolo(text: String) {
        _uiState.update { it.copy(titolo = text) }
    }

    fun updateDataScadenza(text: String) {
        _uiState.update { it.copy(dataScadenza = text) }
    }

    fun updateNote(text: String) {
        _uiState.update { it.copy(note = text) }
    }

    fun updateTipoRicorrenza(tipo: TipoRicorrenza) {
        _uiState.update { it.copy(tipoRicorrenza = tipo) }
    }

    fun updateIntervalloGiorni(text: String) {
        _uiState.update { it.copy(intervalloGiorni = text) }
    }

    fun updateRipetiFinoAl(text: String) {
        _uiState.update { it.copy(ripetiFinoAl = text) }
    }

    /**
     * The recurrence fields are reset rather than taken from p, and a null note becomes an empty
     * string; editingSerieId records whether p is in a series, which submit checks later.
     */
    fun startEdit(p: Promemoria) {
        _uiState.update {
            it.copy(
                titolo = p.titolo,
                dataScadenza = p.dataScadenza,
                note = p.note.orEmpty(),
                editingId = p.id,
                editingSerieId = p.serieId,
                tipoRicorrenza = TipoRicorrenza.NESSUNA,
                intervalloGiorni = "",
                ripetiFinoAl = ""
            )
        }
    }

    /**
     * Returns the form to the same blank values that a successful submit leaves behind.
     */
    fun cancelEdit() {
        _uiState.update {
            it.copy(
                titolo = "",
                dataScadenza = "",
                note = "",
                editingId = null,
                editingSerieId = null,
                tipoRicorrenza = TipoRicorrenza.NESSUNA,
                intervalloGiorni = "",
                ripetiFinoAl = ""
            )
        }
    }

    fun submit() {
        val state = _uiState.value
        // A blank title or date does nothing, and so does a submission still in flight, so a
        // second tap cannot launch a second request.
        if (state.titolo.isBlank() || state.dataScadenza.isBlank() || state.submitting) return

        // Se stiamo modificando un promemoria di una serie, chiedi l'ambito
        if (state.editingId != null && state.editingSerieId != null) {
            // No request is made here; eseguiSubmit runs later from confermaAmbito with the scope
            // the user picks.
            _uiState.update { it.copy(ambitoDialogTarget = AmbitoDialogTarget.SalvaModifica) }
            return
        }

        // Covers new reminders and standalone edits; create takes no scope, so the value only
        // matters when updating.
        eseguiSubmit(AmbitoModifica.SOLO_QUESTO)
    }

    /**
     * Only a reminder with a series id asks for a scope, and the dialog target carries the id for
     * the later delete.
     */
    fun requestDelete(id: Int, serieId: Int?) {
        if (serieId != null) {
            _uiState.update { it.copy(ambitoDialogTarget = AmbitoDialogTarget.Elimina(id)) }
        } else {
            eseguiDelete(id, AmbitoModifica.SOLO_QUESTO)
        }
    }

    fun confermaAmbito(ambito: AmbitoModifica) {
        // The target is read before it is cleared, so the when still knows which action was
        // pending; with no dialog open it hits the null branch and does nothing.
        val target = _uiState.value.ambitoDialogTarget
        _uiState.update { it.copy(ambitoDialogTarget = null) }
        when (target) {
            AmbitoDialogTarget.SalvaModifica -> eseguiSubmit(ambito)
            is AmbitoDialogTarget.Elimina -> eseguiDelete(target.id, ambito)
            null -> Unit
        }
    }

    fun annullaAmbitoDialog() {
        // Drops the pending action but leaves the form values as they were.
        _uiState.update { it.copy(ambitoDialogTarget = null) }
    }

    private fun eseguiSubmit(ambito: AmbitoModifica) {
        // Snapshot taken before launching, so the request uses the values present at submit time
        // even if the user keeps typing.
        val state = _uiState.value
        _uiState.update { it.copy(submitting = true, errorMessage = null) }

        viewModelScope.launch {
            val result = if (state.editingId == null) {
                // Blank optional text is sent as null, and toIntOrNull turns the interval text
                // into a number or null: "7" gives 7, while "" or "7a" give null.
                dashboardRepository.create(
                    titolo = state.titolo,
                    dataScadenza = state.dataScadenza,
                    note = state.note.takeIf { it.isNotBlank() },
                    tipoRicorrenza = state.tipoRicorrenza,
                    intervalloGiorni = state.intervalloGiorni.toIntOrNull(),
                    ripetiFinoAl = state.ripetiFinoAl.takeIf { it.isNotBlank() }
                )
            } else {
                dashboardRepository.update(
                    id = state.editingId,
                    titolo = state.titolo,
                    dataScadenza = state.dataScadenza,
                    note = state.note.takeIf { it.isNotBlank() },
                    ambito = ambito,
                    tipoRicorrenza = state.tipoRicorrenza,
                    intervalloGiorni = state.intervalloGiorni.toIntOrNull(),
                    ripetiFinoAl = state.ripetiFinoAl.takeIf { it.isNotBlank() }
                )
            }

            when (result) {
                is PromemoriaActionResult.Success -> {
                    // Clears the form and leaves edit mode before refreshing.
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            titolo = "",
                            dataScadenza = "",
                            note = "",
                            editingId = null,
                            editingSerieId = null,
                            tipoRicorrenza = TipoRicorrenza.NESSUNA,
                            intervalloGiorni = "",
                            ripetiFinoAl = ""
                        )
                    }
                    load()
                }

                is PromemoriaActionResult.Error -> {
                    // On failure the form keeps its values so the user can retry.
                    _uiState.update { it.copy(submitting = false, errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * Unlike submit, this has no in-flight guard and no scope dialog.
     */
    fun complete(id: Int) {
        viewModelScope.launch {
            when (val result = dashboardRepository.complete(id)) {
                is PromemoriaActionResult.Success -> load()
                is PromemoriaActionResult.Error -> {
                    _uiState.update { it.copy(errorMessage = result.message) }
                }
            }
        }
    }

    /**
     * Reached directly for standalone reminders or from confermaAmbito with the chosen scope.
     */
    private fun eseguiDelete(id: Int, ambito: AmbitoModifica) {
        viewModelScope.launch {
            when (val result = dashboardRepository.delete(id, ambito)) {
                is PromemoriaActionResult.Success -> load()
                is PromemoriaActionResult.Error -> {
                    _uiState.update {
                        it.copy(errorMessage = result.message)
                    }
                }
            }
        }
    }
}
