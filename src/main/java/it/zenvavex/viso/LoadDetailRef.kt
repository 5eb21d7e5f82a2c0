/*
 * Exposes VertenzeViewModel.loadDetail as an (Int) -> Unit function that takes the id to load.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.VertenzeViewModel

class LoadDetailRef(private val viewModel: VertenzeViewModel) : (Int) -> Unit {
    override fun invoke(id: Int) = viewModel.loadDetail(id)
}
