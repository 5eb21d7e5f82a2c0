/*
 * Suspending callable object that forwards a list-load request to FaldoniViewModel.loadList.
 */
package it.zenvavex.viso

import it.zenvavex.viso.ui.FaldoniViewModel
import kotlinx.coroutines.CoroutineScope

class FaldoniLoadListAction(private val faldoniViewModel: FaldoniViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        faldoniViewModel.loadList()
    }
}
