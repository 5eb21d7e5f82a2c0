/*
 * Shows one protocol entry from ProtocolloDetailUiState and sends every user action (back,
 * download, fascicolo change, opening the vertenza) to callbacks, so any result comes back only as
 * a new uiState. Loading is started by an effect keyed on the id. When uiState.downloadedFile
 * becomes non-null, a second effect writes its bytes to the cache, hands them to an external
 * viewer through FileProvider, then calls onDownloadHandled. VertenzaSelector shows the current
 * fascicolo and reports the chosen vertenza id, or null for none.
 */
package it.zenvavex.viso.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import it.zenvavex.viso.data.Vertenza
import java.io.File

/** Dettaglio protocollo: dati, download del file e cambio del Fascicolo. */
@Composable
fun ProtocolloDetailScreen(
    protocolloId: Int,
    uiState: ProtocolloDetailUiState,
    vertenzeDisponibili: List<Vertenza>,
    onBack: () -> Unit,
    onLoad: (Int) -> Unit,
    onOpenVertenza: (Int?) -> Unit,
    onAssignFascicolo: (Int, Int?) -> Unit,
    onDownload: (Int) -> Unit,
    onDownloadHandled: () -> Unit,
) {
    // Runs on first composition and again only when protocolloId changes, not on every
    // recomposition.
    LaunchedEffect(protocolloId) { onLoad(protocolloId) }

    // Apertura del file: quando il download porta qualcosa, scriviamo un file
    // in cache e lo apriamo con un'app esterna.
    val context = LocalContext.current
    // Keyed on the downloaded file, so each new non-null value starts one attempt to open it.
    LaunchedEffect(uiState.downloadedFile) {
        val file = uiState.downloadedFile ?: return@LaunchedEffect
        try {
            val dir = File(context.cacheDir, "protocollo").apply { mkdirs() }
            // Only the last path segment of nomeFile is kept, so "a/b/report.pdf" becomes
            // cache/protocollo/report.pdf.
            val outFile = File(dir, File(file.nomeFile).name)
            // Rejects names that do not resolve to a child of dir; for example ".." resolves to
            // cacheDir itself, fails the prefix check and ends up in the Toast below.
            if (!outFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw IllegalArgumentException("nome file non valido")
            }
            // Overwrites any earlier file with the same name in the same folder.
            outFile.writeBytes(file.bytes)
            // Throws IllegalArgumentException if the file lies outside the paths configured for
            // this authority; that exception is also caught below.
            val uri = FileProvider.getUriForFile(
                context,
                "it.zenvavex.viso.fileprovider",
                outFile,
            )
            // The read grant lets the receiving app open the content URI without needing storage
            // permission of its own.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, file.mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Throws ActivityNotFoundException when no installed app handles the MIME type, which
            // is reported through the Toast.
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Impossibile aprire il documento: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            // Called on both success and failure, so the state holder is notified after every
            // attempt.
            onDownloadHandled()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiState.voce?.oggetto ?: "Protocollo") },
                navigationIcon = {
                    androidx.compose.material3.IconButton(onClick = onBack) {
                        Text("←")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .padding(16.dp),
        ) {
            // Error, spinner and detail are checked independently, so they can appear together.
            uiState.error?.let {
                Text(it, modifier = Modifier.padding(bottom = 8.dp), color = MaterialTheme.colorScheme.error)
            }
            if (uiState.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            }
            // The detail section appears only once voce is loaded; direzione "entrata" shows
            // Entrata, and any other value shows Uscita.
            uiState.voce?.let { voce ->
                Text(
                    "${if (voce.direzione == "entrata") "Entrata" else "Uscita"} — ${formatDateItalian(voce.dataProtocollo)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "Mittente/Destinatario: ${voce.mittenteDestinatario}",
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Text(
                    "Oggetto: ${voce.oggetto}",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp),
                )
                voce.note?.takeIf { it.isNotBlank() }?.let {
                    Text("Note: $it", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }
                // listOfNotNull drops missing parts, so one name alone is shown by itself, and
                // with both null the line is left out.
                listOfNotNull(voce.autoreNome, voce.autoreCognome).joinToString(" ").takeIf { it.isNotBlank() }?.let {
                    Text("A cura di $it", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                }

                // Download del file allegato, solo se presente.
                if (voce.hasFile) {
                    // Disabled while submitting is true, which blocks repeated download requests
                    // during one that is still running.
                    TextButton(
                        onClick = { onDownload(protocolloId) },
                        modifier = Modifier.padding(top = 8.dp),
                        enabled = !uiState.submitting,
                    ) { Text("Scarica allegato: ${voce.oggetto}") }
                }

                // Sezione cambio Fascicolo.
                Text(
                    "Fascicolo collegato",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
                // The selection is forwarded together with protocolloId, and null means that no
                // fascicolo is linked.
                VertenzaSelector(
                    vertenzaId = voce.vertenzaId,
                    fascicoloNome = voce.fascicoloNome,
                    opzioni = vertenzeDisponibili,
                    onSelect = { selected -> onAssignFascicolo(protocolloId, selected) },
                )
                // The link appears only for a linked vertenza; voce is a stable local here, so
                // smart cast allows passing vertenzaId.
                if (voce.vertenzaId != null) {
                    TextButton(
                        onClick = { onOpenVertenza(voce.vertenzaId) },
                        modifier = Modifier.padding(top = 4.dp),
                    ) { Text("Apri scheda vertenza →") }
                }
            }
        }
    }
}

@Composable
private fun VertenzaSelector(
    vertenzaId: Int?,
    fascicoloNome: String?,
    opzioni: List<Vertenza>,
    onSelect: (Int?) -> Unit,
) {
    // Menu open state is local to this selector and survives recomposition through remember.
    var expanded by remember { mutableStateOf(false) }
    // fascicoloNome from the entry wins. Otherwise the id is looked up in opzioni, and an id
    // missing from the list or an option without dipendenteNome shows "Nessuno". For example,
    // vertenzaId 7 with no name but an option with id 7 shows that option's dipendenteNome.
    val label = when {
        fascicoloNome != null -> fascicoloNome
        vertenzaId != null -> opzioni.firstOrNull { it.id == vertenzaId }?.dipendenteNome ?: "Nessuno"
        else -> "Nessuno"
    }
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp))
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth(0.9f),
        ) {
            // The first item clears the link by reporting null, and it closes the menu before
            // calling back.
            DropdownMenuItem(text = { Text("Nessuno") }, onClick = {
                expanded = false; onSelect(null)
            })
            // Each option shows "name — #id", or "Vertenza #12" for id 12 when dipendenteNome is
            // null.
            opzioni.forEach { v ->
                DropdownMenuItem(text = { Text(v.dipendenteNome?.let { "$it — #${v.id}" } ?: "Vertenza #${v.id}") }, onClick = {
                    expanded = false; onSelect(v.id)
                })
            }
        }
    }
}
