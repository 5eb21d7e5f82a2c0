/*
 * Renders one Vertenza row as a full-width button labelled with dipendenteNome; tapping passes
 * only its id to onSelect.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import it.zenvavex.viso.data.Vertenza

internal class VertenzaItemContent(
    private val items: List<Vertenza>,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val vertenza = items[i]
        TextButton(onClick = { onSelect(vertenza.id) }, modifier = Modifier.fillMaxWidth()) {
            // weight works here because TextButton's content runs in a RowScope, so the name fills
            // the button's row.
            Text(vertenza.dipendenteNome, modifier = Modifier.weight(1f))
        }
    }
}
