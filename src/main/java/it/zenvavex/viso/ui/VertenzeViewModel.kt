/*
 * Holds two separate UI states, one for the list of vertenze with its create form and one for a
 * single vertenza's detail with its aggiornamento form, and exposes them read-only as StateFlows.
 * Setters write form input into state at once; submitCreate and addAggiornamento then read a
 * snapshot, validate it and call the repository inside viewModelScope. Any
 * VertenzeActionResult.Error message goes into the matching state's error field. Successful detail
 * edits, other than deletion, end by calling loadDetail, so the screen is refetched rather than
 * patched locally.
 */
package it.zenvavex.viso.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.zenvavex.viso.data.VertenzeActionResult
import it.zenvavex.viso.data.VertenzeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VertenzeViewModel(private val repository: VertenzeRepository) : ViewModel() {

    private val _listState = MutableStateFlow(VertenzeListUiState())
    val listState: StateFlow<VertenzeListUiState> = _listState.asStateFlow()

    private val _detailState = MutableStateFlow(VertenzaDetailUiState())
    val detailState: StateFlow<VertenzaDetailUiState> = _detailState.asStateFlow()

    // ---- Lista ----

    fun loadList() {
        // Snapshot taken before loading is set, so the query uses the search and filter current at
        // call time.
        val s = _listState.value
        _listState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val list = repository.list(s.search, s.statoFiltro)
            _listState.update { it.copy(vertenze = list, loading = false) }
        }
    }

    /**
     * Only stores the text; unlike updateStatoFiltro it does not reload, so loadList must be
     * called to apply the search.
     */
    fun updateSearch(text: String) { _listState.update { it.copy(search = text) } }
    fun updateStatoFiltro(stato: String) {
        _listState.update { it.copy(statoFiltro = stato) }
        loadList()
    }
    fun toggleCreateForm() { _listState.update { it.copy(showCreateForm = !it.showCreateForm) } }
    fun updateDipendenteNome(text: String) { _listState.update { it.copy(dipendenteNome = text) } }
    fun updateAzienda(text: String) { _listState.update { it.copy(azienda = text) } }
    fun updateOggetto(text: String) { _listState.update { it.copy(oggetto = text) } }
    fun updateDataApertura(text: String) { _listState.update { it.copy(dataApertura = text) } }

    fun submitCreate() {
        val s = _listState.value
        // Name, oggetto and date are required; azienda is optional. The submitting flag drops
        // repeat taps while a create is in flight.
        if (s.dipendenteNome.isBlank() || s.oggetto.isBlank() || s.dataApertura.isBlank() || s.submitting) return
        _listState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            when (val r = repository.create(
                s.dipendenteNome,
                s.azienda.ifBlank { null },
                s.oggetto,
                s.dataApertura,
            )) {
                is VertenzeActionResult.Success -> {
                    _listState.update {
                        it.copy(
                            submitting = false,
                            showCreateForm = false,
                            dipendenteNome = "",
                            azienda = "",
                            oggetto = "",
                            dataApertura = "",
                        )
                    }
                    // Reload runs after the form is cleared and hidden so the new vertenza appears
                    // in the list.
                    loadList()
                }
                is VertenzeActionResult.Error -> _listState.update { it.copy(error = r.message, submitting = false) }
            }
        }
    }

    // ---- Dettaglio ----

    fun loadDetail(id: Int) {
        // Replaces the whole state instead of copying it, which drops the previous vertenza, error
        // and any aggiornamento form input.
        _detailState.update { VertenzaDetailUiState(loading = true) }
        viewModelScope.launch {
            val d = repository.show(id)
            if (d != null) {
                _detailState.update { it.copy(vertenza = d.vertenza, aggiornamenti = d.aggiornamenti, loading = false) }
            } else {
                // A null result from show is the only case treated as not found.
                _detailState.update { it.copy(loading = false, error = "Fascicolo non trovato.") }
            }
        }
    }

    fun updateStato(id: Int, stato: String) {
        viewModelScope.launch {
            // Any non-Error result reloads the detail; on Error the shown data stays as it was.
            // There is no submitting guard here, so each call launches its own request.
            when (val r = repository.updateStato(id, stato)) {
                is VertenzeActionResult.Error -> _detailState.update { it.copy(error = r.message) }
                else -> loadDetail(id)
            }
        }
    }

    fun assignFaldone(id: Int, faldoneId: Int?) {
        viewModelScope.launch {
            when (val r = repository.assignFaldone(id, faldoneId)) {
                is VertenzeActionResult.Error -> _detailState.update { it.copy(error = r.message) }
                else -> loadDetail(id)
            }
        }
    }

    /**
     * On success the detail is not reloaded; the caller's onSuccess decides what happens next, for
     * example leaving the screen.
     */
    fun deleteVertenza(id: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            when (val r = repository.delete(id)) {
                is VertenzeActionResult.Error -> _detailState.update { it.copy(error = r.message) }
                else -> onSuccess()
            }
        }
    }

    fun updateAggData(text: String) { _detailState.update { it.copy(aggData = text) } }
    fun updateAggDescrizione(text: String) { _detailState.update { it.copy(aggDescrizione = text) } }
    fun updateAggEsito(esito: String?) { _detailState.update { it.copy(aggEsito = esito) } }

    fun addAggiornamento(vertenzaId: Int) {
        val s = _detailState.value
        // Same guard pattern as submitCreate: date and description are required, aggEsito may be
        // null.
        if (s.aggData.isBlank() || s.aggDescrizione.isBlank() || s.submitting) return
        _detailState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            when (val r = repository.addAggiornamento(vertenzaId, s.aggData, s.aggDescrizione, s.aggEsito)) {
                is VertenzeActionResult.Success -> {
                    // Form fields and submitting are reset before loadDetail, which then replaces
                    // the whole detail state anyway.
                    _detailState.update { it.copy(aggData = "", aggDescrizione = "", aggEsito = null, submitting = false) }
                    loadDetail(vertenzaId)
                }
                is VertenzeActionResult.Error -> _detailState.update { it.copy(error = r.message, submitting = false) }
            }
        }
    }

    fun deleteAggiornamento(vertenzaId: Int, aggiornamentoId: Int) {
        viewModelScope.launch {
            when (val r = repository.deleteAggiornamento(vertenzaId, aggiornamentoId)) {
                is VertenzeActionResult.Error -> _detailState.update { it.copy(error = r.message) }
                else -> loadDetail(vertenzaId)
            }
        }
    }
}
