/*
 * Keeps two separate state flows, one for the filtered protocol list and one for a single entry's
 * detail, and fills them from the repository in viewModelScope coroutines. Each action first marks
 * the state as loading or submitting, then launches the repository call and writes the result back
 * through update. The filter setters write into the list state before loadList runs, because
 * loadList reads its filters from that state.
 */
package it.zenvavex.viso.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.zenvavex.viso.data.ProtocolloDownloadResult
import it.zenvavex.viso.data.ProtocolloRepository
import it.zenvavex.viso.data.VertenzeActionResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProtocolloViewModel(private val repository: ProtocolloRepository) : ViewModel() {

    private val _listState = MutableStateFlow(ProtocolloListUiState())
    val listState: StateFlow<ProtocolloListUiState> = _listState.asStateFlow()

    private val _detailState = MutableStateFlow(ProtocolloDetailUiState())
    val detailState: StateFlow<ProtocolloDetailUiState> = _detailState.asStateFlow()

    /**
     * The filters are read before the launch, so a filter changed while a request runs is used
     * only by the next call. A blank direction is sent as null, so "" or "  " means no direction
     * filter.
     */
    fun loadList() {
        val current = _listState.value
        _listState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val result = repository.list(
                anno = current.filtroAnno,
                direzione = current.filtroDirezione.takeIf { it.isNotBlank() },
                search = current.filtroSearch,
            )
            _listState.update {
                it.copy(loading = false, items = result)
            }
        }
    }

    fun updateFiltroAnno(anno: Int?) {
        _listState.update { it.copy(filtroAnno = anno) }
        loadList()
    }

    fun updateFiltroDirezione(direzione: String) {
        _listState.update { it.copy(filtroDirezione = direzione) }
        loadList()
    }

    /**
     * Unlike the year and direction setters, this only stores the text, and the list reloads when
     * submitSearch is called.
     */
    fun updateFiltroSearch(search: String) {
        _listState.update { it.copy(filtroSearch = search) }
    }

    fun submitSearch() {
        loadList()
    }

    fun loadDetail(id: Int) {
        // Builds a new detail state instead of copying the old one, so an earlier entry, error or
        // downloaded file is dropped while the new entry loads.
        _detailState.update { ProtocolloDetailUiState(loading = true) }
        viewModelScope.launch {
            val voce = repository.show(id)
            // A null result becomes a not-found error and leaves voce null.
            if (voce == null) {
                _detailState.update {
                    it.copy(loading = false, error = "Voce di protocollo non trovata.")
                }
                return@launch
            }
            _detailState.update { it.copy(loading = false, voce = voce) }
        }
    }

    fun assignFascicolo(id: Int, fascicoloId: Int?) {
        // While submitting is true, any further call returns at once until the first one finishes.
        if (_detailState.value.submitting) return
        _detailState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            when (val result = repository.assignFascicolo(id, fascicoloId)) {
                is VertenzeActionResult.Success -> {
                    _detailState.update { it.copy(submitting = false) }
                    // After success the entry is reloaded, and that reload also resets the whole
                    // detail state.
                    loadDetail(id)
                }
                is VertenzeActionResult.Error -> {
                    _detailState.update {
                        it.copy(submitting = false, error = result.message)
                    }
                }
            }
        }
    }

    /**
     * The file bytes stay in downloadedFile until clearDownloadedFile sets it back to null.
     */
    fun download(id: Int) {
        _detailState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            when (val result = repository.download(id)) {
                is ProtocolloDownloadResult.Success -> {
                    _detailState.update {
                        it.copy(
                            submitting = false,
                            downloadedFile = DownloadedFile(
                                result.nomeFile,
                                result.mimeType,
                                result.bytes,
                            ),
                        )
                    }
                }
                is ProtocolloDownloadResult.Error -> {
                    _detailState.update {
                        it.copy(submitting = false, error = result.message)
                    }
                }
            }
        }
    }

    fun clearDownloadedFile() {
        _detailState.update { it.copy(downloadedFile = null) }
    }
}
