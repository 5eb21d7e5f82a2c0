package it.zenvavex.viso.ui

import it.zenvavex.viso.data.ProtocolloVoce

/**
 * Immutable detail state; the defaults give an idle screen with no voce and no pending download.
 */
data class ProtocolloDetailUiState(
    val voce: ProtocolloVoce? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val submitting: Boolean = false,
    val downloadedFile: DownloadedFile? = null,
)
