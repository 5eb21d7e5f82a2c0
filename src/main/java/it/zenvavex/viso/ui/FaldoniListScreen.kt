/*
 * Renders a stateless screen that lists faldoni and offers an inline form to create one, reading
 * everything from FaldoniListUiState and passing every user action out through callbacks, so the
 * caller owns every state change. On entering composition it asks the caller to load the list
 * once. The column stacks an explanation, any error, the optional form, a spinner while loading,
 * and then the scrollable list. Tapping a card hands that faldone's id to onOpen.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import it.zenvavex.viso.data.Faldone

/**
 * Lista dei faldoni e creazione inline di uno nuovo. Un faldone raggruppa più fascicoli sotto un
 * tema trasversale.
 */
@Composable
fun FaldoniListScreen(
    uiState: FaldoniListUiState,
    onBack: () -> Unit,
    onLoad: () -> Unit,
    onOpen: (faldoneId: Int) -> Unit,
    onToggleCreateForm: () -> Unit,
    onTitoloChange: (String) -> Unit,
    onDescrizioneChange: (String) -> Unit,
    onSubmitCreate: () -> Unit,
) {
    // Keyed on Unit, this runs onLoad once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Faldoni") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                } },
                actions = {
                    TextButton(onClick = onToggleCreateForm) {
                        // One callback both opens and closes the form, so the label only changes
                        // once the caller flips showCreateForm.
                        Text(if (uiState.showCreateForm) "Chiudi" else "Nuovo")
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxWidth().padding(inner)) {
            Text(
                "Un faldone raggruppa più fascicoli sotto uno stesso tema trasversale " +
                    "(es. un demansionamento che riguarda più dipendenti e più aziende). " +
                    "Un fascicolo può stare anche senza faldone.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )

            // Errore inline
            if (uiState.error != null) {
                // Shown whenever error is non-null, above the form, and stays until the caller
                // clears it in the state.
                Text(
                    uiState.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Form inline per creazione rapida
            if (uiState.showCreateForm) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text("Nuovo faldone", style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = uiState.titolo,
                        onValueChange = onTitoloChange,
                        label = { Text("Titolo") },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    OutlinedTextField(
                        value = uiState.descrizione,
                        onValueChange = onDescrizioneChange,
                        label = { Text("Descrizione (opzionale)") },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    // Enabled only while no submit is running and the title has a non-whitespace
                    // character; a title of "   " keeps it disabled, and a second tap cannot call
                    // onSubmitCreate while submitting is true.
                    TextButton(
                        onClick = onSubmitCreate,
                        enabled = !uiState.submitting && uiState.titolo.isNotBlank(),
                        modifier = Modifier.padding(top = 8.dp),
                    ) { Text("Crea faldone") }
                }
            }

            // The spinner sits above the list, so faldoni already in the state stay visible while
            // loading.
            if (uiState.loading) CircularProgressIndicator(Modifier.padding(16.dp))

            // weight(1f) gives the list the Column's remaining height, so only the list scrolls
            // while the text and form above stay in place.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Checking loading keeps the empty-list message hidden while a load is running, so
                // it does not flash before results arrive.
                if (uiState.faldoni.isEmpty() && !uiState.loading) {
                    item {
                        Text("Nessun faldone. Creane uno con \"Nuovo\".", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Each card's lambda captures its own faldone's id for onOpen.
                items(uiState.faldoni) { faldone ->
                    FaldoneCard(faldone = faldone, onClick = { onOpen(faldone.id) })
                }
            }
        }
    }
}

/**
 * Card for one faldone, showing its title, any description and a count of its fascicoli.
 */
@Composable
private fun FaldoneCard(faldone: Faldone, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("📂 ${faldone.titolo}", style = MaterialTheme.typography.titleMedium)
            // The description is skipped when it is null or blank.
            faldone.descrizione?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            // Example: 3 visible of 5 total gives "3 di 5 fascicoli visibili a te", while 5 of 5
            // gives "5 fascicoli". Any case where visible is not below total, including visible
            // above total, shows only the total.
            val riepilogo = if (faldone.fascicoliVisibili < faldone.fascicoliTotali) {
                "${faldone.fascicoliVisibili} di ${faldone.fascicoliTotali} fascicoli visibili a te"
            } else {
                "${faldone.fascicoliTotali} fascicoli"
            }
            Text(riepilogo, style = MaterialTheme.typography.bodySmall)
        }
    }
}
