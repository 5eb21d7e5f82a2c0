/*
 * Shows the protocollo register: a row of year chips, a row of direction chips, a search box, and
 * a lazy list of voci. The screen keeps no filter values of its own. Chip selection and the search
 * text are read from state, and every change is reported through the matching callback. The search
 * text is only reported while typing; onSubmitSearch is the separate action that applies it.
 * onLoadList runs once on entry, and tapping a row passes the voce id to onOpenDetail.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

/** Registro di protocollo: filtri per anno, direzione e testo, e lista delle voci. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProtocolloListScreen(
    state: ProtocolloListUiState,
    onBack: () -> Unit,
    onLoadList: () -> Unit,
    onOpenDetail: (Int) -> Unit,
    onFiltroAnnoChange: (Int?) -> Unit,
    onFiltroDirezioneChange: (String) -> Unit,
    onFiltroSearchChange: (String) -> Unit,
    onSubmitSearch: () -> Unit,
) {
    // Keyed on Unit, so the list loads once when the screen enters composition.
    LaunchedEffect(Unit) { onLoadList() }

    // L'anno corrente e i quattro precedenti.
    val anni = remember { LocalDate.now().year.let { corrente -> (corrente downTo corrente - 4).toList() } }
    // Each pair is a filter value and its label. The "" value matches the default filtroDirezione,
    // so "Tutte" starts out selected.
    val direzioni = listOf("" to "Tutte", "entrata" to "Entrata", "uscita" to "Uscita")

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Protocollo") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro")
                    }
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxWidth().padding(inner)) {
            // Filtro anno: null vuol dire tutti gli anni.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The anni list gives five chips, newest first, and is remembered once per entry
                // into composition. This chip is selected when filtroAnno is null, the default. A
                // filtroAnno outside those five years leaves no chip selected.
                FilterChip(
                    selected = state.filtroAnno == null,
                    onClick = { onFiltroAnnoChange(null) },
                    label = { Text("Tutti gli anni") },
                )
                // Each chip sends its own year, including the one already selected, so tapping a
                // selected year calls onFiltroAnnoChange again.
                anni.forEach { anno ->
                    FilterChip(
                        selected = state.filtroAnno == anno,
                        onClick = { onFiltroAnnoChange(anno) },
                        label = { Text(anno.toString()) },
                    )
                }
            }

            // Filtro direzione: "" vuol dire tutte.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The pair is destructured so the chip sends the raw value ("", "entrata" or
                // "uscita") and shows only the label.
                direzioni.forEach { (valore, etichetta) ->
                    FilterChip(
                        selected = state.filtroDirezione == valore,
                        onClick = { onFiltroDirezioneChange(valore) },
                        label = { Text(etichetta) },
                    )
                }
            }

            // Ricerca testuale: il testo si applica solo premendo "Cerca".
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The value comes from state.filtroSearch, so the field changes only when the
                // caller stores the new text back.
                OutlinedTextField(
                    value = state.filtroSearch,
                    onValueChange = onFiltroSearchChange,
                    label = { Text("Cerca") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // This is the only path that calls onSubmitSearch. Nothing here reacts to the
                // keyboard's action key.
                Button(
                    onClick = onSubmitSearch,
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Cerca") }
            }

            // The error line is shown above the list and does not hide it, so old items stay
            // visible under an error.
            state.error?.let { messaggio ->
                Text(
                    messaggio,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // The spinner goes above the list rather than replacing it, so items already loaded
            // stay on screen during a reload.
            if (state.loading) CircularProgressIndicator(Modifier.padding(16.dp))

            // weight(1f) gives the list the height left below the filters, so the filter rows stay
            // fixed while only the list scrolls.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
            ) {
                // The empty message needs both no items and no load in progress. During the first
                // load only the spinner shows, not "Nessuna voce".
                if (state.items.isEmpty() && !state.loading) {
                    item {
                        Text("Nessuna voce di protocollo.", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Items are counted by index with no key, so rows are identified by position. The
                // value built by ProtocolloItemContent is invoked with this item scope and the
                // index, and its click lambda passes the voce's id to onOpenDetail.
                items(state.items.size) { index ->
                    ProtocolloItemContent(state.items, { voce -> onOpenDetail(voce.id) })(this, index)
                }
            }
        }
    }
}
