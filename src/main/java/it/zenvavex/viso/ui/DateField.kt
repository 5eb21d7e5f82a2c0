package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Formato del valore del campo: ISO `yyyy-MM-dd`. */
val ISO_DATE: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/** Formato mostrato all'utente: dd/MM/yyyy. */
private val DISPLAY_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/**
 * Data `yyyy-MM-dd` → `dd/MM/yyyy`.
 * Resiliente: input non parsabile → stringa originale.
 */
fun formatDateItalian(iso: String): String =
    runCatching { LocalDate.parse(iso, ISO_DATE).format(DISPLAY_DATE) }.getOrElse { iso }

/** Datetime SQL `yyyy-MM-dd HH:mm:ss` → `dd/MM/yyyy alle HH:mm`. */
private val SQL_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
/**
 * The quotes make 'alle' literal text, so its letters are not read as pattern symbols.
 */
private val DISPLAY_DATETIME = DateTimeFormatter.ofPattern("dd/MM/yyyy 'alle' HH:mm")

/** Resiliente come [formatDateItalian]: input non parsabile → stringa originale. */
fun formatDateTimeItalian(sqlDateTime: String): String =
    runCatching { LocalDateTime.parse(sqlDateTime, SQL_DATETIME).format(DISPLAY_DATETIME) }.getOrElse { sqlDateTime }

/**
 * Campo data **con calendario**: un pulsante mostra la data scelta in formato
 * italiano e apre il date picker. Il valore tenuto fuori è ISO `yyyy-MM-dd`
 * (stringa vuota se non impostato). Il picker lavora in epoch millis UTC a
 * mezzanotte.
 */
@Composable
fun DateField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "Scegli una data",
) {
    var showPicker by remember { mutableStateOf(false) }
    // Midnight UTC, as the picker expects: "1970-01-02" gives 86400000. A blank or unparsable
    // value gives null, so the picker opens with no date selected.
    val millis = remember(value) {
        (if (value.isBlank()) null else runCatching { LocalDate.parse(value, ISO_DATE) }.getOrNull())
            ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    }
    // The initial millis are read only when this state is first created. A later change of value
    // does not reselect the date in the picker.
    val state = rememberDatePickerState(initialSelectedDateMillis = millis)
    OutlinedButton(
        onClick = { showPicker = true },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    ) { Text(if (value.isBlank()) placeholder else formatDateItalian(value)) }
    if (showPicker) {
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let {
                            // Converts back with the same UTC zone used above, so the chosen day
                            // round-trips unchanged. With no selection, confirming closes the
                            // dialog and leaves the value as it is.
                            onChange(
                                Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().format(ISO_DATE),
                            )
                        }
                        showPicker = false
                    },
                ) { Text("Conferma") }
            },
            dismissButton = { TextButton(onClick = { showPicker = false }) { Text("Annulla") } },
        ) { DatePicker(state = state) }
    }
}
