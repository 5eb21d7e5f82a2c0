/*
 * Draws the promemoria screen from one DashboardUiState: a single LazyColumn holds an optional
 * error, the create-or-edit form, a loading spinner or empty text, and one card per promemoria.
 * Loading starts once when the screen is entered. Every field edit, save, completion and delete
 * request goes out through callbacks, and the screen only redraws the state it is given back. When
 * ambitoDialogTarget is set, a dialog asks whether the pending change covers only this promemoria
 * or the following ones too, and passes the choice to onConfermaAmbito.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.zenvavex.viso.data.AmbitoModifica
import it.zenvavex.viso.data.Promemoria
import it.zenvavex.viso.data.TipoRicorrenza

/**
 * Promemoria: lista delle scadenze e form per crearne una (singola o ricorrente) o modificarla.
 * Per i promemoria di una serie, modifica ed eliminazione chiedono prima l'ambito.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    uiState: DashboardUiState,
    onBackClick: () -> Unit,
    onLoad: () -> Unit,
    onTitoloChange: (String) -> Unit,
    onDataScadenzaChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onTipoRicorrenzaChange: (TipoRicorrenza) -> Unit,
    onIntervalloGiorniChange: (String) -> Unit,
    onRipetiFinoAlChange: (String) -> Unit,
    onStartEdit: (Promemoria) -> Unit,
    onCancelEdit: () -> Unit,
    onSubmit: () -> Unit,
    onComplete: (Int) -> Unit,
    onRequestDelete: (Int, Int?) -> Unit,
    onConfermaAmbito: (AmbitoModifica) -> Unit,
    onAnnullaAmbitoDialog: () -> Unit,
) {
    // Keyed on Unit, so the list loads once when the screen enters composition.
    LaunchedEffect(Unit) { onLoad() }

    // The back arrow only calls onBackClick; this screen does no navigation itself.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Promemoria") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
                    }
                },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error is the first list item, so it scrolls away with the form instead of
            // staying pinned.
            uiState.errorMessage?.let { messaggio ->
                item {
                    Text(messaggio, color = MaterialTheme.colorScheme.error)
                }
            }

            // The form is one list item above the cards, so creating and editing happen on the
            // same scrolling screen.
            item {
                PromemoriaForm(
                    uiState = uiState,
                    onTitoloChange = onTitoloChange,
                    onDataScadenzaChange = onDataScadenzaChange,
                    onNoteChange = onNoteChange,
                    onTipoRicorrenzaChange = onTipoRicorrenzaChange,
                    onIntervalloGiorniChange = onIntervalloGiorniChange,
                    onRipetiFinoAlChange = onRipetiFinoAlChange,
                    onCancelEdit = onCancelEdit,
                    onSubmit = onSubmit,
                )
            }

            if (uiState.loading) {
                // The spinner sits below the form, so the form stays on screen while the list
                // loads.
                item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            }

            // The empty message waits until loading ends, so it never flashes during a fetch.
            if (uiState.items.isEmpty() && !uiState.loading) {
                item { Text("Nessun promemoria.", style = MaterialTheme.typography.bodySmall) }
            }

            // Cards are keyed by promemoria id, which must be unique within items. Edit passes the
            // whole promemoria, while delete passes its id together with serieId, which is null
            // for a one-off promemoria.
            items(uiState.items, key = { it.id }) { promemoria ->
                PromemoriaCard(
                    promemoria = promemoria,
                    onEdit = { onStartEdit(promemoria) },
                    onComplete = { onComplete(promemoria.id) },
                    onDelete = { onRequestDelete(promemoria.id, promemoria.serieId) },
                )
            }
        }
    }

    // Dialogo d'ambito: aperto solo per promemoria che fanno parte di una serie.
    if (uiState.ambitoDialogTarget != null) {
        // The same two choices are offered whether the target is SalvaModifica or Elimina; the
        // dialog never reads which one it holds.
        AlertDialog(
            onDismissRequest = onAnnullaAmbitoDialog,
            title = { Text("Applica a…") },
            text = { Text("Il promemoria fa parte di una serie.") },
            confirmButton = {
                TextButton(onClick = { onConfermaAmbito(AmbitoModifica.SOLO_QUESTO) }) { Text("Solo questo") }
                TextButton(onClick = { onConfermaAmbito(AmbitoModifica.QUESTO_E_FUTURI) }) { Text("Questo e futuri") }
            },
            dismissButton = {
                TextButton(onClick = onAnnullaAmbitoDialog) { Text("Annulla") }
            },
        )
    }
}

/**
 * One form serves both creation and editing: a non-null editingId switches the heading and adds
 * Annulla modifica. Every field shows a String from the state and reports changes through its own
 * callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PromemoriaForm(
    uiState: DashboardUiState,
    onTitoloChange: (String) -> Unit,
    onDataScadenzaChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onTipoRicorrenzaChange: (TipoRicorrenza) -> Unit,
    onIntervalloGiorniChange: (String) -> Unit,
    onRipetiFinoAlChange: (String) -> Unit,
    onCancelEdit: () -> Unit,
    onSubmit: () -> Unit,
) {
    // editing depends on editingId alone; the contents of the fields do not affect it.
    val editing = uiState.editingId != null
    Column(Modifier.fillMaxWidth()) {
        Text(
            if (editing) "Modifica promemoria" else "Nuovo promemoria",
            style = MaterialTheme.typography.titleSmall,
        )
        OutlinedTextField(
            value = uiState.titolo,
            onValueChange = onTitoloChange,
            label = { Text("Titolo") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // The due date goes through DateField as a String, like every other field in the form.
        DateField(
            value = uiState.dataScadenza,
            onChange = onDataScadenzaChange,
            placeholder = "Data di scadenza",
        )
        OutlinedTextField(
            value = uiState.note,
            onValueChange = onNoteChange,
            label = { Text("Note") },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )

        Text(
            "Ricorrenza",
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 8.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one chip per TipoRicorrenza entry, in declaration order, and the chip equal
            // to tipoRicorrenza is shown selected.
            TipoRicorrenza.entries.forEach { tipo ->
                FilterChip(
                    selected = uiState.tipoRicorrenza == tipo,
                    onClick = { onTipoRicorrenzaChange(tipo) },
                    label = { Text(tipoRicorrenzaLabel(tipo)) },
                )
            }
        }
        // The interval field appears only for INTERVALLO_GIORNI; the number keyboard is only a
        // hint, and the text stays a String in the state.
        if (uiState.tipoRicorrenza == TipoRicorrenza.INTERVALLO_GIORNI) {
            OutlinedTextField(
                value = uiState.intervalloGiorni,
                onValueChange = onIntervalloGiorniChange,
                label = { Text("Intervallo giorni") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
        // An end date is asked for every recurring type, MENSILE as well as INTERVALLO_GIORNI, but
        // not for NESSUNA.
        if (uiState.tipoRicorrenza != TipoRicorrenza.NESSUNA) {
            DateField(
                value = uiState.ripetiFinoAl,
                onChange = onRipetiFinoAlChange,
                placeholder = "Ripeti fino al",
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled while a request is in flight, so a second tap cannot send it again.
            Button(onClick = onSubmit, enabled = !uiState.submitting) { Text("Salva") }
            // Annulla modifica appears only while editing; a new promemoria has nothing to cancel.
            if (editing) {
                TextButton(onClick = onCancelEdit) { Text("Annulla modifica") }
            }
        }
    }
}

/**
 * The when has no else branch, so a new TipoRicorrenza entry will not compile until it gets a
 * label here.
 */
private fun tipoRicorrenzaLabel(tipo: TipoRicorrenza): String = when (tipo) {
    TipoRicorrenza.NESSUNA -> "Nessuna"
    TipoRicorrenza.MENSILE -> "Mensile"
    TipoRicorrenza.INTERVALLO_GIORNI -> "Ogni N giorni"
}

/**
 * Shows one promemoria as a card: title, due date, optional notes, a series marker and three
 * actions.
 */
@Composable
private fun PromemoriaCard(
    promemoria: Promemoria,
    onEdit: () -> Unit,
    onComplete: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(promemoria.titolo, style = MaterialTheme.typography.titleMedium)
            // The due date is shown through formatDateItalian, not as the raw stored value.
            Text(formatDateItalian(promemoria.dataScadenza), style = MaterialTheme.typography.bodyMedium)
            // Null, empty or whitespace-only notes add no line.
            promemoria.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            // The series marker depends only on serieId being non-null, the same value that is
            // passed to onRequestDelete.
            if (promemoria.serieId != null) {
                Text("🔁 serie", style = MaterialTheme.typography.labelSmall)
            }
            // The three buttons are always shown, for one-off and series promemoria alike.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onEdit) { Text("Modifica") }
                TextButton(onClick = onComplete) { Text("Completa") }
                TextButton(onClick = onDelete) { Text("Elimina") }
            }
        }
    }
}
