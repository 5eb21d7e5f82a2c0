/*
 * Detail screen for one fascicolo: its data, stato chips, faldone picker, aggiornamenti history, a
 * form for a new aggiornamento, and deletion. Data comes from uiState plus the faldoni list passed
 * in. Every action leaves through a callback that carries vertenzaId, and the screen keeps only
 * local UI flags. The new-aggiornamento form is hoisted: each field change goes to its callback,
 * and onAddAggiornamento receives just the id. Stato chips and the faldone menu send a choice as
 * soon as it is tapped. Deleting the fascicolo goes through a confirmation dialog, while an
 * aggiornamento's Elimina calls its callback directly.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.zenvavex.viso.data.Aggiornamento
import it.zenvavex.viso.data.Faldone
import it.zenvavex.viso.data.VertenzeRepository

/**
 * Dettaglio di un fascicolo: dati, cambio stato, faldone, cronologia degli aggiornamenti con
 * aggiunta ed eliminazione, eliminazione del fascicolo.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VertenzaDetailScreen(
    vertenzaId: Int,
    uiState: VertenzaDetailUiState,
    faldoni: List<Faldone>,
    onBack: () -> Unit,
    onLoad: (vertenzaId: Int) -> Unit,
    onUpdateStato: (vertenzaId: Int, stato: String) -> Unit,
    onDelete: (vertenzaId: Int) -> Unit,
    onAddAggiornamento: (vertenzaId: Int) -> Unit,
    onDeleteAggiornamento: (vertenzaId: Int, aggiornamentoId: Int) -> Unit,
    onAggDataChange: (String) -> Unit,
    onAggDescrizioneChange: (String) -> Unit,
    onAggEsitoChange: (String?) -> Unit,
    onAssignFaldone: (vertenzaId: Int, faldoneId: Int?) -> Unit,
) {
    // Loads again only when vertenzaId changes, not on every recomposition.
    LaunchedEffect(vertenzaId) { onLoad(vertenzaId) }

    // This local flag only decides whether the delete dialog at the end of the function is shown.
    // It is plain remember, so it does not survive activity recreation.
    var confirmDelete by remember { mutableStateOf(false) }

    // The title falls back to "Fascicolo" while uiState.vertenza is still null.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiState.vertenza?.dipendenteNome ?: "Fascicolo") },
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
            // The error is drawn even when a vertenza is present, so a failed action shows above
            // data that is still visible.
            uiState.error?.let {
                Text(it, modifier = Modifier.padding(bottom = 8.dp), color = MaterialTheme.colorScheme.error)
            }
            // The spinner and the vertenza body are independent, so a reload shows the spinner
            // above the current data.
            if (uiState.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            }
            // Everything below, including the aggiornamento form and the delete button, is inside
            // this let. Until a vertenza is loaded, only the error and spinner can appear.
            uiState.vertenza?.let { v ->
                Text("Dipendente: ${v.dipendenteNome}", style = MaterialTheme.typography.bodyLarge)
                // The azienda line appears only for a non-null value with some non-whitespace
                // text.
                v.azienda?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                }
                Text(v.oggetto, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                // The opening date is passed through formatDateItalian and prefixed with "Aperta
                // il".
                Text(
                    "Aperta il " + formatDateItalian(v.dataApertura),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Only the non-null parts are joined; if both are missing the line is hidden.
                listOfNotNull(v.uploaderNome, v.uploaderCognome).joinToString(" ").takeIf { it.isNotBlank() }?.let {
                    // If only the nome is present, the line shows just that nome with no trailing
                    // space. If both parts are null, the joined string is empty, takeIf drops it,
                    // and the line is not drawn.
                    Text("Caricato da $it", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }

                // Stato: la scelta viene inviata subito al server.
                Text(
                    "Stato",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
                // FlowRow wraps the chips onto more lines when they do not fit the width.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip is selected when v.stato equals that entry. A stato not in STATI
                    // leaves every chip unselected. Tapping the already-selected chip still calls
                    // onUpdateStato. The label goes through statoVertenzaLeggibile, but the raw
                    // stato value is what gets sent.
                    VertenzeRepository.STATI.forEach { stato ->
                        FilterChip(
                            selected = v.stato == stato,
                            onClick = { onUpdateStato(vertenzaId, stato) },
                            label = { Text(statoVertenzaLeggibile(stato)) },
                        )
                    }
                }

                // Faldone: null toglie il fascicolo dal faldone.
                FaldoneSelector(
                    attuale = v.faldoneTitolo ?: "Nessun faldone",
                    faldoni = faldoni,
                    onSelect = { faldoneId -> onAssignFaldone(vertenzaId, faldoneId) },
                )

                // Cronologia aggiornamenti
                Text(
                    "Aggiornamenti",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
                // With no aggiornamenti the message shows, and the forEach below draws no cards.
                if (uiState.aggiornamenti.isEmpty()) {
                    Text("Nessun aggiornamento.", style = MaterialTheme.typography.bodySmall)
                }
                // Each card's delete is bound to that aggiornamento's id and calls
                // onDeleteAggiornamento at once, without the confirmation used for the fascicolo.
                uiState.aggiornamenti.forEach { agg ->
                    AggiornamentoCard(
                        aggiornamento = agg,
                        onDelete = { onDeleteAggiornamento(vertenzaId, agg.id) },
                    )
                }

                // Form nuovo aggiornamento
                Text(
                    "Nuovo aggiornamento",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
                // The date value is read from uiState.aggData and every change goes to
                // onAggDataChange; the screen holds no copy.
                DateField(value = uiState.aggData, onChange = onAggDataChange, placeholder = "Data")
                // No singleLine is set, so the descrizione can span several lines.
                OutlinedTextField(
                    value = uiState.aggDescrizione,
                    onValueChange = onAggDescrizioneChange,
                    label = { Text("Descrizione") },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // L'esito è facoltativo: "Nessun esito" corrisponde a null.
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This chip is selected while aggEsito is null and sends null back. The esito
                    // chips below select by equality with uiState.aggEsito.
                    FilterChip(
                        selected = uiState.aggEsito == null,
                        onClick = { onAggEsitoChange(null) },
                        label = { Text("Nessun esito") },
                    )
                    // Unlike the stato chips, each esito is shown as its raw value, with no
                    // readable-label mapping.
                    VertenzeRepository.ESITI.forEach { esito ->
                        FilterChip(
                            selected = uiState.aggEsito == esito,
                            onClick = { onAggEsitoChange(esito) },
                            label = { Text(esito) },
                        )
                    }
                }
                // Disabled while submitting, so a second tap cannot send the same aggiornamento.
                TextButton(
                    onClick = { onAddAggiornamento(vertenzaId) },
                    enabled = !uiState.submitting,
                    modifier = Modifier.padding(top = 8.dp),
                ) { Text("Aggiungi") }

                // Like the faldone screen, this only sets confirmDelete. The actual delete happens
                // in the dialog's confirm action.
                TextButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text("Elimina fascicolo", color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows while confirmDelete is true. Dismiss clears
    // the flag, and confirm calls onDelete with this vertenzaId.
    if (confirmDelete) {
        ConfirmDialog("Eliminare il fascicolo?", "Elimina", { confirmDelete = false }) { onDelete(vertenzaId) }
    }
}

/**
 * One aggiornamento card: formatted date, descrizione, an optional esito, an optional author line,
 * and a delete button wired to the caller's onDelete.
 */
@Composable
private fun AggiornamentoCard(aggiornamento: Aggiornamento, onDelete: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(formatDateItalian(aggiornamento.data), style = MaterialTheme.typography.titleSmall)
            Text(aggiornamento.descrizione, style = MaterialTheme.typography.bodyMedium)
            // The esito line shows only for a non-null, non-blank esito.
            aggiornamento.esito?.takeIf { it.isNotBlank() }?.let {
                Text("Esito: $it", style = MaterialTheme.typography.bodySmall)
            }
            // The author line follows the same join-and-hide rule as the uploader line: missing
            // parts are skipped, and an empty result hides the line.
            listOfNotNull(aggiornamento.autoreNome, aggiornamento.autoreCognome).joinToString(" ").takeIf { it.isNotBlank() }?.let {
                Text("A cura di $it", style = MaterialTheme.typography.bodySmall)
            }
            // This calls onDelete straight away; the card itself asks for no confirmation.
            TextButton(onClick = onDelete) { Text("Elimina") }
        }
    }
}

/**
 * A tappable field with a dropdown for choosing the fascicolo's faldone. It receives the current
 * title as plain text, so the menu does not mark which entry is current. The chosen id, or null,
 * goes to onSelect.
 */
@Composable
private fun FaldoneSelector(
    attuale: String,
    faldoni: List<Faldone>,
    onSelect: (Int?) -> Unit,
) {
    // This flag is local to the selector. It is set by tapping the field and cleared by dismissal
    // or by any menu choice.
    var expanded by remember { mutableStateOf(false) }
    // The Box is the parent that DropdownMenu anchors to, so the menu opens at the selector's
    // position.
    Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
        // Label and current value form one clickable node, so tapping either opens the menu.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text("Faldone", style = MaterialTheme.typography.labelSmall)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(attuale)
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
            }
        }
        // The menu takes 90% of the available width instead of sizing to its longest title.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth(0.9f),
        ) {
            // The first entry always passes null, which takes the fascicolo out of its faldone.
            DropdownMenuItem(text = { Text("Nessun faldone") }, onClick = {
                expanded = false; onSelect(null)
            })
            // Each entry closes the menu first and then passes its faldone's id. Choosing the
            // faldone already assigned still calls onSelect.
            faldoni.forEach { f ->
                DropdownMenuItem(text = { Text(f.titolo) }, onClick = {
                    expanded = false; onSelect(f.id)
                })
            }
        }
    }
}
