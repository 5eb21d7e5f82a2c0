/*
 * Holds two independent observable states, one for the Faldoni list and its create form and one
 * for a single Faldone's detail and rename field, each a MutableStateFlow exposed read-only. Field
 * edits update state in place. Loads and mutations set their flag synchronously, then call the
 * repository in viewModelScope and fold the result back into the same flow. A successful create
 * reloads the list and a successful rename reloads the detail.
 */
package it.zenvavex.viso.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.zenvavex.viso.data.FaldoneDetail
import it.zenvavex.viso.data.FaldoniRepository
import it.zenvavex.viso.data.VertenzeActionResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * VisoMail: orchestra lista + dettaglio Faldoni e le relative mutazioni,
 * in un unico holder con due StateFlow indipendenti.
 */
class FaldoniViewModel(
    private val repository: FaldoniRepository,
) : ViewModel() {

    // ============ Lista ============
    private val _listState = MutableStateFlow(FaldoniListUiState())
    val listState: StateFlow<FaldoniListUiState> = _listState.asStateFlow()

    fun loadList() {
        // Set before launching, so observers see loading at once; the fetched items then replace
        // faldoni wholesale.
        _listState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            val items = repository.list()
            _listState.update { it.copy(loading = false, faldoni = items) }
        }
    }

    fun toggleCreateForm() = _listState.update {
        it.copy(showCreateForm = !it.showCreateForm)
    }

    fun updateTitolo(text: String) = _listState.update { it.copy(titolo = text) }
    fun updateDescrizione(text: String) = _listState.update { it.copy(descrizione = text) }

    fun submitCreate() {
        val current = _listState.value
        // The submitting flag is set synchronously below, so a second tap during an in-flight
        // create returns here; a title like "   " also does nothing.
        if (current.titolo.isBlank() || current.submitting) return
        _listState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            // Sends the snapshot taken before launch, so edits made while submitting are not sent;
            // a blank descrizione becomes null.
            when (val r = repository.create(current.titolo, current.descrizione.takeIf { it.isNotBlank() })) {
                is VertenzeActionResult.Success -> _listState.update {
                    // On success the form is hidden and cleared, then loadList sets loading again
                    // and refetches.
                    it.copy(
                        submitting = false,
                        showCreateForm = false,
                        titolo = "",
                        descrizione = "",
                    )
                }.also { loadList() }
                is VertenzeActionResult.Error -> _listState.update {
                    it.copy(submitting = false, error = r.message)
                }
            }
        }
    }

    // ============ Dettaglio ============
    private val _detailState = MutableStateFlow(FaldoneDetailUiState())
    val detailState: StateFlow<FaldoneDetailUiState> = _detailState.asStateFlow()

    fun loadDetail(id: Int) {
        // Lo stato del dettaglio viene azzerato, non solo marcato in caricamento
        _detailState.update { FaldoneDetailUiState(loading = true) }
        viewModelScope.launch {
            val d = repository.show(id)
            if (d != null) {
                _detailState.update {
                    it.copy(
                        loading = false,
                        detail = d,
                        renamingTitle = d.faldone.titolo,
                    )
                }
            } else {
                // The state was reset before the fetch, so detail stays null alongside this error.
                _detailState.update { it.copy(loading = false, error = "Faldone non trovato.") }
            }
        }
    }

    fun updateRenamingTitle(text: String) = _detailState.update { it.copy(renamingTitle = text) }

    fun rename(id: Int) {
        val current = _detailState.value
        if (current.renamingTitle.isBlank() || current.submitting) return
        _detailState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            when (val r = repository.rename(id, current.renamingTitle)) {
                is VertenzeActionResult.Success -> {
                    _detailState.update { it.copy(submitting = false) }
                    // Reloading resets the whole detail state and refills renamingTitle from the
                    // repository.
                    loadDetail(id)
                }
                is VertenzeActionResult.Error -> _detailState.update {
                    it.copy(submitting = false, error = r.message)
                }
            }
        }
    }

    /**
     * Unlike create and rename, there is no submitting guard here; an error is written to
     * detailState and onSuccess is not called.
     */
    fun delete(id: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            when (val r = repository.delete(id)) {
                is VertenzeActionResult.Success -> onSuccess()
                is VertenzeActionResult.Error -> _detailState.update { it.copy(error = r.message) }
            }
        }
    }
}
