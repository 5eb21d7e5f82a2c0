/*
 * Renders the drafting-mode toggle label, whose arrow follows the shared draftingExpanded state
 * and flips whenever another composable changes it.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChatScreenDraftingLabel(
    private val draftingExpanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // ▲ shows when isDraftingExpanded returns true and ▼ otherwise, with the same caption in
        // both cases.
        Text(
            text = if (isDraftingExpanded(draftingExpanded)) {
                "▲ Modalità redazione documento"
            } else {
                "▼ Modalità redazione documento"
            },
        )
    }
}
