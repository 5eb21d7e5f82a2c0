/*
 * Shows a stateless list of fascicoli: every value comes from VertenzeListUiState and every user
 * action leaves through a callback, so the caller owns the state and the loading. A LaunchedEffect
 * calls onLoad, then a LazyColumn stacks these in order: an optional error, the optional creation
 * form, the search row, the state filter chips, a spinner while loading, an empty-list message,
 * and one VertenzaCard per fascicolo. Typing in a field only reports the new text through its
 * callback. The filter chips and the cards both use statoVertenzaLeggibile, so a state shows the
 * same label in both places.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.zenvavex.viso.data.Vertenza
import it.zenvavex.viso.data.VertenzeRepository

/** Stato del fascicolo in forma leggibile: "in_corso" → "in corso". */
internal fun statoVertenzaLeggibile(stato: String): String = stato.replace('_', ' ')

/**
 * Elenco dei fascicoli (vertenze) con ricerca testuale, filtro per stato e creazione inline di un
 * nuovo fascicolo.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VertenzeListScreen(
    state: VertenzeListUiState,
    onBack: () -> Unit,
    onLoad: () -> Unit,
    onOpenDetail: (vertenzaId: Int) -> Unit,
    onOpenFaldoni: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStatoFiltroChange: (String) -> Unit,
    onToggleCreateForm: () -> Unit,
    onDipendenteNomeChange: (String) -> Unit,
    onAziendaChange: (String) -> Unit,
    onOggettoChange: (String) -> Unit,
    onDataAperturaChange: (String) -> Unit,
    onSubmitCreate: () -> Unit,
) {
    // Keyed on Unit, so the list loads once when the screen enters composition.
    LaunchedEffect(Unit) { onLoad() }

    // The Scaffold's inner padding is applied to the LazyColumn so the list starts below the top
    // bar rather than under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fascicoli") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                } },
                actions = {
                    TextButton(onClick = onOpenFaldoni) { Text("Faldoni") }
                    TextButton(onClick = onToggleCreateForm) {
                        // One button both opens and closes the form, and its label follows
                        // state.showCreateForm: "Nuovo" while the form is hidden, "Chiudi" while
                        // it is shown.
                        Text(if (state.showCreateForm) "Chiudi" else "Nuovo")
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
            // Errore inline
            state.error?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error) }
            }

            // Form inline per la creazione; sta in cima, così resta visibile appena aperto.
            if (state.showCreateForm) {
                // The whole form is a single lazy item, so it scrolls as one block and all its
                // fields are composed together.
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Text("Nuovo fascicolo", style = MaterialTheme.typography.titleSmall)
                        // Dipendente and Azienda are single-line fields, and every field shows the
                        // value held in state, so text appears only after the matching callback
                        // updates that state.
                        OutlinedTextField(
                            value = state.dipendenteNome,
                            onValueChange = onDipendenteNomeChange,
                            label = { Text("Dipendente") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                        // Azienda is marked optional only in its label, and the card below hides
                        // it when it is null or blank.
                        OutlinedTextField(
                            value = state.azienda,
                            onValueChange = onAziendaChange,
                            label = { Text("Azienda (opzionale)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                        // Without singleLine this field wraps and grows in height for a long
                        // subject.
                        OutlinedTextField(
                            value = state.oggetto,
                            onValueChange = onOggettoChange,
                            label = { Text("Oggetto") },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        )
                        // The opening date is kept in state as a String and passed to DateField
                        // unchanged; edits come back through onDataAperturaChange.
                        DateField(
                            value = state.dataApertura,
                            onChange = onDataAperturaChange,
                            placeholder = "Data apertura",
                        )
                        // Disabled while a submit is in flight, so a double tap sends one create.
                        TextButton(
                            onClick = onSubmitCreate,
                            enabled = !state.submitting,
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Crea fascicolo") }
                    }
                }
            }

            // Ricerca: il testo non ricarica da solo, serve il pulsante.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the field take all the width the Cerca button leaves in the
                    // row.
                    OutlinedTextField(
                        value = state.search,
                        onValueChange = onSearchChange,
                        label = { Text("Cerca") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onSearch, modifier = Modifier.padding(start = 8.dp)) { Text("Cerca") }
                }
            }

            // Filtro per stato: "" vuol dire tutti; la scelta ricarica subito l'elenco.
            item {
                // FlowRow moves chips that do not fit onto a new line, so any number of states
                // stays visible.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // "Tutti" is selected exactly when statoFiltro is empty, and tapping it sends
                    // "". As long as STATI holds no empty string and no duplicates, at most one
                    // chip is selected at a time.
                    FilterChip(
                        selected = state.statoFiltro.isEmpty(),
                        onClick = { onStatoFiltroChange("") },
                        label = { Text("Tutti") },
                    )
                    // Chips follow the order of VertenzeRepository.STATI. Each one shows the
                    // readable label but sends the raw value: the chip labelled "in corso" sends
                    // "in_corso".
                    VertenzeRepository.STATI.forEach { stato ->
                        FilterChip(
                            selected = state.statoFiltro == stato,
                            onClick = { onStatoFiltroChange(stato) },
                            label = { Text(statoVertenzaLeggibile(stato)) },
                        )
                    }
                }
            }

            // The spinner is an extra item placed after the filters and before the cards.
            if (state.loading) {
                item { CircularProgressIndicator(Modifier.padding(16.dp)) }
            }

            // The empty message waits until loading ends, so it never flashes during a fetch.
            if (state.vertenze.isEmpty() && !state.loading) {
                item { Text("Nessun fascicolo.", style = MaterialTheme.typography.bodySmall) }
            }
            // Cards are added whether or not loading is set, so a reload keeps the previous
            // results visible under the spinner. The items have no key, so each is tracked by its
            // position.
            items(state.vertenze) { vertenza ->
                VertenzaCard(vertenza = vertenza, onClick = { onOpenDetail(vertenza.id) })
            }
        }
    }
}

/**
 * Draws one fascicolo as a clickable card; only its id goes up through onOpenDetail. The card
 * shows, top to bottom, the employee, the company if any, the subject, the state with the update
 * count, the opening date, and the faldone if any.
 */
@Composable
private fun VertenzaCard(vertenza: Vertenza, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(vertenza.dipendenteNome, style = MaterialTheme.typography.titleMedium)
            // Null or blank aziende add no line.
            vertenza.azienda?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            Text(vertenza.oggetto, style = MaterialTheme.typography.bodyMedium)
            // For example, stato "in_corso" with aggiornamentiCount 3 gives "Stato: in corso ·
            // Aggiornamenti: 3".
            Text(
                "Stato: ${statoVertenzaLeggibile(vertenza.stato)} · Aggiornamenti: ${vertenza.aggiornamentiCount}",
                style = MaterialTheme.typography.bodySmall,
            )
            // The text after "Aperta il " is whatever formatDateItalian returns for dataApertura.
            Text("Aperta il " + formatDateItalian(vertenza.dataApertura), style = MaterialTheme.typography.bodySmall)
            // The faldone line follows the same rule as azienda: a null or blank title adds no
            // line, otherwise it is shown after "Faldone: ".
            vertenza.faldoneTitolo?.takeIf { it.isNotBlank() }?.let {
                Text("Faldone: $it", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
