package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.zenvavex.viso.data.ProtocolloVoce

/**
 * Label of a protocollo row: direction, number/year and date, then oggetto and
 * mittente/destinatario. The clip mark shows only when the voce has a file.
 */
@Composable
internal fun ProtocolloVoceLabel(voce: ProtocolloVoce, dirLabel: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "$dirLabel ${voce.numero}/${voce.anno} — ${formatDateItalian(voce.dataProtocollo)}",
            style = MaterialTheme.typography.labelMedium,
        )
        Text(voce.oggetto, style = MaterialTheme.typography.bodyLarge)
        Text(voce.mittenteDestinatario, style = MaterialTheme.typography.bodySmall)
        if (voce.hasFile) {
            Text("📎 Allegato", style = MaterialTheme.typography.bodySmall)
        }
    }
}
