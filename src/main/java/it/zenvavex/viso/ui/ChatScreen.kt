/*
 * Draws the chat screen from a single ChatUiState and reports every user action through callbacks,
 * keeping only the menu, drafting-panel and delete-confirmation flags locally. The Scaffold body
 * stacks a weighted message list, an optional error, the drafting section, attachment chips, the
 * attach buttons and the input row. Dialogs for rating comments, sessions, confirmations and the
 * vertenza and protocollo pickers are composed after it and appear when their uiState flag or
 * local state is set. The composables below draw single parts of the screen and hand user actions
 * back through the callbacks they receive.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import it.zenvavex.viso.data.ChatAttachment
import it.zenvavex.viso.data.ChatSessionSummary
import it.zenvavex.viso.data.SuggestedDocument

/**
 * Schermata di chat: domande e risposte in streaming, redazione documenti, allegati, valutazioni
 * e storico delle conversazioni.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    uiState: ChatUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onRegenerate: () -> Unit,
    onTonoChange: (String?) -> Unit,
    onRiferimentoCcnlChange: (String?) -> Unit,
    onRate: (messageId: Int, valutazione: String) -> Unit,
    onOpenRatingComment: (messageId: Int) -> Unit,
    onCloseRatingComment: () -> Unit,
    onRatingCommentChange: (String) -> Unit,
    onSendRatingComment: () -> Unit,
    onOpenSessions: () -> Unit,
    onCloseSessions: () -> Unit,
    onSessionsSearchChange: (String) -> Unit,
    onOpenSession: (sessionId: Int) -> Unit,
    onStartRenameSession: (sessionId: Int, currentTitle: String) -> Unit,
    onRenamingTitleChange: (String) -> Unit,
    onCancelRenameSession: () -> Unit,
    onConfirmRenameSession: () -> Unit,
    onDeleteSession: (sessionId: Int) -> Unit,
    onDeleteAllHistory: () -> Unit,
    onNewConversation: () -> Unit,
    onAttachSuggestedDocument: (SuggestedDocument) -> Unit,
    onOpenVertenzePicker: () -> Unit,
    onCloseVertenzePicker: () -> Unit,
    onAttachVertenza: (vertenzaId: Int) -> Unit,
    onOpenProtocolloPicker: () -> Unit,
    onCloseProtocolloPicker: () -> Unit,
    onAttachProtocollo: (protocolloId: Int) -> Unit,
    onRemoveAttachment: (attachmentId: Int) -> Unit,
    onAttachFile: () -> Unit,
    onOpenDashboard: () -> Unit,
    onOpenVertenze: () -> Unit,
    onOpenProtocollo: () -> Unit,
    onLogout: () -> Unit,
) {
    // Purely visual state stays here; everything else comes from uiState.
    val mainMenuExpanded = remember { mutableStateOf(false) }
    // Held as a MutableState object, not a delegated var, because DraftingSection both reads and
    // flips it.
    val draftingExpanded = remember { mutableStateOf(false) }
    // Set by a session row's "Elimina"; the session is deleted only after confirmation.
    val pendingDeleteIdState = remember { mutableStateOf<Int?>(null) }
    // Used only in this function, so a delegated var is enough; true shows the delete-all
    // confirmation.
    var confirmDeleteAll by remember { mutableStateOf(false) }

    val messages = uiState.messages
    // Regenerate and rating act only on the most recent assistant message.
    val lastAssistantIndex = messages.indexOfLast { it.role == "assistant" }
    // Remembered across recompositions, so the scroll position survives each new uiState.
    val listState = rememberLazyListState()
    // Keyed on the size, so a new message scrolls the list to the bottom.
    LaunchedEffect(messages.size) {
        // The guard avoids scrolling to index -1 on an empty list. Because the key is the count,
        // tokens streamed into the last message change its text but not the size, so they trigger
        // no further scrolls.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    // The top bar's actions come from ChatScreenTopBarContent, built from the main-menu flag and
    // six navigation callbacks and then invoked with the actions row scope.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ViSo") },
                actions = {
                    ChatScreenTopBarContent(
                        mainMenuExpanded,
                        onOpenVertenze,
                        onOpenProtocollo,
                        onOpenDashboard,
                        onOpenSessions,
                        onNewConversation,
                        onLogout,
                    )(this)
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // weight(1f) gives the list all the height left over by the rows below, which stay
            // fixed at the bottom of the screen.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each bubble compares its index with lastAssistantIndex: for roles [user,
                // assistant, user] only index 1 shows actions, and with no assistant message
                // indexOfLast returns -1, which no index matches.
                items(count = messages.size) { i ->
                    MessageBubble(
                        message = messages[i],
                        showActions = i == lastAssistantIndex,
                        sending = uiState.sending,
                        onAttachSuggestedDocument = onAttachSuggestedDocument,
                        onRegenerate = onRegenerate,
                        onRate = onRate,
                        onOpenRatingComment = onOpenRatingComment,
                    )
                }
            }

            // The error text appears between the messages and the drafting section only while
            // error is set.
            if (uiState.error != null) {
                Text(
                    uiState.error,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // DraftingSection emits its toggle and panel straight into this Column, so they sit
            // above the attachments.
            DraftingSection(
                draftingExpanded = draftingExpanded,
                tono = uiState.tono,
                riferimentoCcnl = uiState.riferimentoCcnl,
                onTonoChange = onTonoChange,
                onRiferimentoCcnlChange = onRiferimentoCcnlChange,
            )

            // The chip row is left out entirely when there are no attachments; with many it
            // scrolls sideways instead of wrapping. Each chip removes its attachment by id.
            if (uiState.attachments.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    uiState.attachments.forEach { attachment ->
                        AttachmentChip(attachment, onRemove = { onRemoveAttachment(attachment.id) })
                    }
                }
            }

            // This row also scrolls sideways, so the three buttons stay on one line on narrow
            // screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Documento goes to onAttachFile directly, while Vertenza and Protocollo only ask
                // for a picker, which is drawn further down once uiState flags it.
                OutlinedButton(onClick = onAttachFile) { Text("Documento") }
                OutlinedButton(onClick = onOpenVertenzePicker) { Text("Vertenza") }
                OutlinedButton(onClick = onOpenProtocolloPicker) { Text("Protocollo") }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = uiState.input,
                    onValueChange = onInputChange,
                    label = { Text("Scrivi una domanda") },
                    modifier = Modifier.weight(1f),
                )
                // The spinner sits between the field and Invia for as long as sending is true.
                if (uiState.sending) {
                    CircularProgressIndicator(Modifier.padding(start = 8.dp).size(24.dp))
                }
                // Blank input is ignored by the view model, so only an ongoing send disables this.
                Button(
                    onClick = onSend,
                    enabled = !uiState.sending,
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Invia") }
            }
        }
    }

    // The comment dialog stays up while ratingMessageId is non-null; Invia and Annulla only call
    // back, so ratingMessageId must become null elsewhere for it to close.
    if (uiState.ratingMessageId != null) {
        AlertDialog(
            onDismissRequest = onCloseRatingComment,
            title = { Text("Commento alla risposta") },
            text = {
                OutlinedTextField(
                    value = uiState.ratingComment,
                    onValueChange = onRatingCommentChange,
                    label = { Text("Commento") },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = { TextButton(onClick = onSendRatingComment) { Text("Invia") } },
            dismissButton = { TextButton(onClick = onCloseRatingComment) { Text("Annulla") } },
        )
    }

    // The search text and the sessions shown both come from uiState, so any filtering by the
    // search text happens in whatever handles onSessionsSearchChange.
    if (uiState.showSessionsDialog) {
        // Inside ListDialog, the search field, the list and the delete-all button come before
        // ListDialog's own Chiudi button.
        ListDialog(title = "Conversazioni", onClose = onCloseSessions) {
            OutlinedTextField(
                value = uiState.sessionsSearch,
                onValueChange = onSessionsSearchChange,
                label = { Text("Cerca") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            val sessions = uiState.sessions
            // The empty text does not replace the list; an empty LazyColumn is still composed
            // below it.
            if (sessions.isEmpty()) {
                Text("Nessuna conversazione.", modifier = Modifier.padding(vertical = 8.dp))
            }
            // Capping the height at 360.dp keeps a long list from pushing the delete-all and
            // Chiudi buttons out of the dialog.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // Row keys come from SessionItemKey, given the sessions and a lambda returning
                // each session's id, and content types come from SessionItemContentType. The row
                // content also receives the whole uiState and pendingDeleteIdState.
                items(
                    count = sessions.size,
                    key = SessionItemKey({ _, s -> s.id }, sessions)::invoke,
                    contentType = SessionItemContentType(sessions)::invoke,
                ) { i ->
                    SessionItemContent(
                        sessions,
                        uiState,
                        onOpenSession,
                        onStartRenameSession,
                        onRenamingTitleChange,
                        onConfirmRenameSession,
                        onCancelRenameSession,
                        pendingDeleteIdState,
                    )(this, i)
                }
            }
            // This only raises a confirmation; the history is deleted from the dialog shown below.
            TextButton(onClick = { confirmDeleteAll = true }) { Text("Elimina tutta la cronologia") }
        }
    }

    // The id is copied into a local val before the dialog: ConfirmDialog runs the dismiss lambda
    // first, clearing the state to null, and the confirm lambda still deletes the captured id.
    val pendingDeleteId = pendingDeleteIdState.value
    if (pendingDeleteId != null) {
        ConfirmDialog("Eliminare la conversazione?", "Conferma", { pendingDeleteIdState.value = null }) {
            onDeleteSession(pendingDeleteId)
        }
    }

    if (confirmDeleteAll) {
        // Confirming first resets the flag, which closes this dialog, and then calls
        // onDeleteAllHistory.
        ConfirmDialog("Eliminare tutta la cronologia?", "Conferma", { confirmDeleteAll = false }, onDeleteAllHistory)
    }

    // Rows are drawn by VertenzaItemContent, which receives the list and onAttachVertenza; the
    // dialog goes away only when showVertenzePicker turns false.
    if (uiState.showVertenzePicker) {
        ListDialog(title = "Allega vertenza", onClose = onCloseVertenzePicker) {
            val vertenze = uiState.vertenzePicker
            if (vertenze.isEmpty()) {
                Text("Nessuna vertenza.", modifier = Modifier.padding(vertical = 8.dp))
            }
            // The 400.dp cap keeps Chiudi reachable when many vertenze are listed.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                items(
                    count = vertenze.size,
                    key = VertenzaItemKey({ _, v -> v.id }, vertenze)::invoke,
                    contentType = VertenzaItemContentType(vertenze)::invoke,
                ) { i ->
                    VertenzaItemContent(vertenze, onAttachVertenza)(this, i)
                }
            }
        }
    }

    // The protocollo picker follows the vertenze one, but keys its rows directly by id.
    if (uiState.showProtocolloPicker) {
        ListDialog(title = "Allega protocollo", onClose = onCloseProtocolloPicker) {
            val voci = uiState.protocolloPicker
            if (voci.isEmpty()) {
                Text("Nessun protocollo.", modifier = Modifier.padding(vertical = 8.dp))
            }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                // Keys are the protocollo ids, which LazyColumn requires to be unique, so two
                // entries with the same id would throw. The row callback maps the chosen entry to
                // its id.
                items(count = voci.size, key = { i -> voci[i].id }) { i ->
                    ProtocolloItemContent(voci, { voce -> onAttachProtocollo(voce.id) })(this, i)
                }
            }
        }
    }
}

/** Un messaggio in chat; per l'ultima risposta dell'assistente mostra anche le azioni. */
@Composable
private fun MessageBubble(
    message: DisplayMessage,
    showActions: Boolean,
    sending: Boolean,
    onAttachSuggestedDocument: (SuggestedDocument) -> Unit,
    onRegenerate: () -> Unit,
    onRate: (Int, String) -> Unit,
    onOpenRatingComment: (Int) -> Unit,
) {
    // Only role "user" counts as the user; any other role is drawn left-aligned on surfaceVariant
    // like an assistant reply.
    val isUser = message.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        // widthIn caps the bubble at 320.dp, so long text wraps instead of spanning the row.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isUser) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(Modifier.padding(12.dp)) {
                // The empty placeholder shows an ellipsis until the first token arrives.
                Text(if (message.isStreaming && message.text.isEmpty()) "…" else message.text)
                // Details are skipped for user messages and while a reply is still streaming, so
                // fonte, suggestions and rating buttons appear only once the reply is complete.
                if (!isUser && !message.isStreaming) {
                    AssistantDetails(
                        message = message,
                        showActions = showActions,
                        sending = sending,
                        onAttachSuggestedDocument = onAttachSuggestedDocument,
                        onRegenerate = onRegenerate,
                        onRate = onRate,
                        onOpenRatingComment = onOpenRatingComment,
                    )
                }
            }
        }
    }
}

/** Fonte, documenti suggeriti, valutazione e azioni di una risposta completa. */
@Composable
private fun AssistantDetails(
    message: DisplayMessage,
    showActions: Boolean,
    sending: Boolean,
    onAttachSuggestedDocument: (SuggestedDocument) -> Unit,
    onRegenerate: () -> Unit,
    onRate: (Int, String) -> Unit,
    onOpenRatingComment: (Int) -> Unit,
) {
    // Each detail line is optional and drawn only when its field is present.
    if (message.fonte != null) {
        Text(
            "Fonte: ${message.fonte}",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    if (message.documentiSuggeriti.isNotEmpty()) {
        Text(
            "Documenti suggeriti",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Each suggested document is attached to the conversation when tapped.
        message.documentiSuggeriti.forEach { doc ->
            TextButton(onClick = { onAttachSuggestedDocument(doc) }) { Text(doc.titolo) }
        }
    }
    if (message.valutazione != null) {
        Text(
            "Valutazione: ${message.valutazione}",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
    // A reply that never reached the server has no id and cannot be regenerated or rated.
    val id = message.id
    // For an older reply, or one without an id, neither the action row nor the remove button
    // appears.
    if (showActions && id != null) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Only Rigenera is disabled during a send; the rating and comment buttons stay active.
            TextButton(onClick = onRegenerate, enabled = !sending) { Text("Rigenera") }
            // The rating is sent as the literal string positiva, negativa or rimuovi.
            TextButton(onClick = { onRate(id, "positiva") }) { Text("👍") }
            TextButton(onClick = { onRate(id, "negativa") }) { Text("👎") }
            TextButton(onClick = { onOpenRatingComment(id) }) { Text("Commenta") }
        }
        // Removal is offered only once a rating is present.
        if (message.valutazione != null) {
            TextButton(onClick = { onRate(id, "rimuovi") }) { Text("Rimuovi valutazione") }
        }
    }
}

/** Toni proposti per la redazione; null vuol dire nessun tono. */
private val TONI: List<Pair<String?, String>> = listOf(
    null to "Nessuno",
    "formale" to "formale",
    "informale" to "informale",
    "sintetico" to "sintetico",
)

/** Sezione "Modalità redazione documento": tono e riferimento CCNL passati a invio e rigenera. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DraftingSection(
    draftingExpanded: MutableState<Boolean>,
    tono: String?,
    riferimentoCcnl: String?,
    onTonoChange: (String?) -> Unit,
    onRiferimentoCcnlChange: (String?) -> Unit,
) {
    // The toggle writes the flipped value straight into the shared state, the same one that
    // isDraftingExpanded reads below.
    TextButton(
        onClick = { draftingExpanded.value = !isDraftingExpanded(draftingExpanded) },
        modifier = Modifier.padding(horizontal = 4.dp),
    ) {
        // The button's label is built by ChatScreenDraftingLabel from the same state and invoked
        // with the button's row scope.
        ChatScreenDraftingLabel(draftingExpanded)(this)
    }
    if (isDraftingExpanded(draftingExpanded)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            Text("Tono", style = MaterialTheme.typography.labelMedium)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is selected when tono equals its value: with tono null the Nessuno chip
                // is selected, and tapping it sends null back to onTonoChange.
                TONI.forEach { (value, label) ->
                    FilterChip(
                        selected = tono == value,
                        onClick = { onTonoChange(value) },
                        label = { Text(label) },
                    )
                }
            }
            // A blank reference is stored as null, so no empty value is sent to the server.
            OutlinedTextField(
                value = riferimentoCcnl.orEmpty(),
                onValueChange = { onRiferimentoCcnlChange(it.ifBlank { null }) },
                label = { Text("Riferimento CCNL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Un allegato della conversazione, con il pulsante per rimuoverlo. */
@Composable
private fun AttachmentChip(attachment: ChatAttachment, onRemove: () -> Unit) {
    // The row has padding only at the start, next to the file name; the remove TextButton ends the
    // chip.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(attachment.nomeFile, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRemove) { Text("✕") }
        }
    }
}

/** Una riga dello storico conversazioni, con rinomina in linea ed eliminazione. */
@Composable
internal fun SessionRow(
    summary: ChatSessionSummary,
    isRenaming: Boolean,
    renamingTitle: String,
    onOpen: () -> Unit,
    onStartRename: () -> Unit,
    onRenamingTitleChange: (String) -> Unit,
    onConfirmRename: () -> Unit,
    onCancelRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Rename mode swaps the Rinomina and Elimina buttons for a title field with Salva and Annulla;
    // the title area stays tappable in both modes.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // clickable is applied before padding, so the padded margin around the title also opens
        // the session.
        Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp)) {
            Text(summary.titolo, style = MaterialTheme.typography.titleSmall)
            Text("${summary.messaggi} messaggi", style = MaterialTheme.typography.bodySmall)
        }
        if (isRenaming) {
            OutlinedTextField(
                value = renamingTitle,
                onValueChange = onRenamingTitleChange,
                label = { Text("Nuovo titolo") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row {
                TextButton(onClick = onConfirmRename) { Text("Salva") }
                TextButton(onClick = onCancelRename) { Text("Annulla") }
            }
        } else {
            Row {
                TextButton(onClick = onStartRename) { Text("Rinomina") }
                TextButton(onClick = onDelete) { Text("Elimina") }
            }
        }
    }
}

/** Dialog con titolo, contenuto a elenco e il pulsante "Chiudi" in fondo. */
@Composable
private fun ListDialog(
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tapping outside the dialog or pressing back calls onClose, the same action as the Chiudi
    // button.
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // content runs in this Column's scope, between the title and Chiudi, so callers
                // can use ColumnScope modifiers.
                content()
                TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text("Chiudi") }
            }
        }
    }
}

/**
 * Contenuti fissi del menu principale, letti da ChatScreenTopBarContent (icona) e
 * ChatScreenDropdownMenuContent (voci, nello stesso ordine del menu).
 */
internal object ChatMainMenuContent {
    /**
     * The lambdas are created once with the object and reused on every recomposition.
     */
    val menuIcon: @Composable () -> Unit = { Icon(Icons.Default.Menu, contentDescription = "Menu") }
    val fascicoliLabel: @Composable () -> Unit = { Text("Fascicoli") }
    val protocolloLabel: @Composable () -> Unit = { Text("Protocollo") }
    val promemoriaLabel: @Composable () -> Unit = { Text("Promemoria") }
    val conversazioniLabel: @Composable () -> Unit = { Text("Conversazioni") }
    val nuovaConversazioneLabel: @Composable () -> Unit = { Text("Nuova conversazione") }
    val esciLabel: @Composable () -> Unit = { Text("Esci") }
}

/**
 * Writes the given MutableState; isMainMenuExpanded below reads it back.
 */
internal fun setMainMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

internal fun isMainMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * DraftingSection uses this both to flip the panel and to decide whether to draw it.
 */
internal fun isDraftingExpanded(state: MutableState<Boolean>): Boolean = state.value
