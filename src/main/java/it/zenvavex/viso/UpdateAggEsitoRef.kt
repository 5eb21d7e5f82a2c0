/*
 * Exposes VertenzeViewModel.updateAggEsito as a (String?) -> Unit function, and a null esito is
 * forwarded as it is.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class UpdateAggEsitoRef(private val viewModel: VertenzeViewModel) : (String?) -> Unit {
    override fun invoke(esito: String?) = viewModel.updateAggEsito(esito)
}
