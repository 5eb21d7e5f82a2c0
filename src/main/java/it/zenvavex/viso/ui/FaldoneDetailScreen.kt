/*
 * Shows one faldone and lets the user rename it, delete it, or open one of its fascicoli. The
 * screen keeps almost no state of its own: everything comes from detailState, and every action
 * goes back out through a callback with faldoneId. The rename title is hoisted. Each keystroke
 * goes to onRenamingTitleChange, and onRename receives only the id. The one local state is
 * confirmDelete. It sits between the delete button and onDelete, so deleting always needs a second
 * tap in ConfirmDialog.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.zenvavex.viso.data.Vertenza

/**
 * Dettaglio di un faldone: descrizione e fascicoli contenuti; chi può gestirlo lo rinomina o lo
 * elimina.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaldoneDetailScreen(
    faldoneId: Int,
    detailState: FaldoneDetailUiState,
    onBack: () -> Unit,
    onRetry: (faldoneId: Int) -> Unit,
    onVertenzaClick: (vertenzaId: Int) -> Unit,
    onRenamingTitleChange: (String) -> Unit,
    onRename: (faldoneId: Int) -> Unit,
    onDelete: (faldoneId: Int) -> Unit,
) {
    // Loads again only when faldoneId changes, not on every recomposition.
    LaunchedEffect(faldoneId) { onRetry(faldoneId) }

    var confirmDelete by remember { mutableStateOf(false) }
    // While no detail has loaded, detail is null. The title then falls back to "Faldone" and the
    // whole body block at the detail check is skipped.
    val detail = detailState.detail

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.faldone?.titolo ?: "Faldone") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                } },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Errore con possibilità di ricaricare
            detailState.error?.let {
                // Error, spinner and detail are checked separately, so an error can appear above
                // stale detail or next to the spinner. Riprova calls the same onRetry that the
                // LaunchedEffect uses for the first load.
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { onRetry(faldoneId) }) { Text("Riprova") }
            }
            if (detailState.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            }
            if (detail != null) {
                // The description is drawn only when it is non-null and has at least one
                // non-whitespace character.
                detail.faldone.descrizione?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }

                // Rinomina ed eliminazione solo per chi può gestire il faldone.
                if (detail.canManage) {
                    // The field shows detailState.renamingTitle, not a local copy, so it shows
                    // only what the caller stores back from onRenamingTitleChange. onRename is
                    // given just the id, so the typed title reaches the caller only through that
                    // change callback.
                    OutlinedTextField(
                        value = detailState.renamingTitle,
                        onValueChange = onRenamingTitleChange,
                        label = { Text("Nuovo titolo") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    Row {
                        // Disabled while a rename is in flight, so a double tap sends one request.
                        TextButton(
                            onClick = { onRename(faldoneId) },
                            enabled = !detailState.submitting,
                        ) { Text("Rinomina") }
                        // This button does not delete. It only sets confirmDelete, and the dialog
                        // at the end of the function then asks for confirmation.
                        TextButton(onClick = { confirmDelete = true }) {
                            Text("Elimina faldone", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                Text(
                    "Fascicoli",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
                // With no fascicoli the message shows, and the forEach below draws nothing.
                if (detail.fascicoli.isEmpty()) {
                    Text("Nessun fascicolo in questo faldone.", style = MaterialTheme.typography.bodySmall)
                }
                // Each card's click is bound to that vertenza's id, so opening a fascicolo needs
                // nothing beyond the id.
                detail.fascicoli.forEach { vertenza ->
                    FascicoloCard(vertenza = vertenza, onClick = { onVertenzaClick(vertenza.id) })
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows while confirmDelete is true. Dismissing it
    // resets the flag, and confirming calls onDelete with this faldoneId.
    if (confirmDelete) {
        ConfirmDialog("Eliminare il faldone?", "Elimina", { confirmDelete = false }) { onDelete(faldoneId) }
    }
}

/**
 * A clickable card that shows the dipendente name on the first line and the oggetto below it. The
 * whole card area forwards to onClick.
 */
@Composable
private fun FascicoloCard(vertenza: Vertenza, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(vertenza.dipendenteNome, style = MaterialTheme.typography.titleMedium)
            Text(vertenza.oggetto, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
