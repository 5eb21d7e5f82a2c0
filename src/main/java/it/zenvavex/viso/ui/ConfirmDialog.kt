/*
 * Shows a yes/no AlertDialog whose title and confirm label come from the caller.
 */
package it.zenvavex.viso.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Chiede conferma prima di un'eliminazione; [onConfirm] runs once the dialog has been closed. */
@Composable
internal fun ConfirmDialog(title: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm calls onDismiss before onConfirm, so a caller that clears its pending state in
    // onDismiss must capture any needed value beforehand.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
    )
}
