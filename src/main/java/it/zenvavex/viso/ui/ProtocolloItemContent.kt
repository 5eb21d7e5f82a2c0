/*
 * Renders one row of a lazy list of protocol entries as a full-width text button that hands the
 * tapped entry to the caller's callback.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import it.zenvavex.viso.data.ProtocolloVoce

internal class ProtocolloItemContent(
    private val items: List<ProtocolloVoce>,
    private val onSelect: (ProtocolloVoce) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val voce = items[i]
        // Exact, case-sensitive match: only "entrata" yields "E"; every other value, such as
        // "Entrata", becomes "U".
        val dirLabel = if (voce.direzione == "entrata") "E" else "U"
        TextButton(
            onClick = { onSelect(voce) },
            modifier = Modifier.fillMaxWidth()
        ) {
            ProtocolloVoceLabel(voce = voce, dirLabel = dirLabel)
        }
    }
}
