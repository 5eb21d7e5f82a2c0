/*
 * Renders one chat session row, binding the row's id into the callbacks passed to SessionRow.
 * Rename state comes from uiState; deleting only stores the id in pendingDeleteIdState for the
 * caller to handle.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import it.zenvavex.viso.data.ChatSessionSummary

internal class SessionItemContent(
    private val items: List<ChatSessionSummary>,
    private val uiState: ChatUiState,
    private val onOpenSession: (Int) -> Unit,
    private val onStartRename: (Int, String) -> Unit,
    private val onRenamingTitleChange: (String) -> Unit,
    private val onConfirmRename: () -> Unit,
    private val onCancelRename: () -> Unit,
    private val pendingDeleteIdState: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val summary = items[i]
        // The renaming flag is true only for the row whose id equals renamingSessionId; every row
        // receives the same renamingTitle.
        SessionRow(
            summary,
            uiState.renamingSessionId == summary.id,
            uiState.renamingTitle,
            { onOpenSession(summary.id) },
            { onStartRename(summary.id, summary.titolo) },
            onRenamingTitleChange,
            onConfirmRename,
            onCancelRename,
            { pendingDeleteIdState.value = summary.id }
        )
    }
}
