/*
 * Keeps one ChatUiState for the chat screen in a state flow and changes it only through the
 * methods below, which the UI calls and observes. Plain setters edit fields right away; network
 * work runs in coroutines on viewModelScope that call the chat, vertenze and protocollo
 * repositories and then merge their results into the current state, with failures reported through
 * the error field. Sending and regenerating stream tokens into a message as they arrive and guard
 * against the message list having been replaced meanwhile. Every kind of attachment needs a server
 * session id, which ensureSessionId creates once under a mutex.
 */
package it.zenvavex.viso.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.zenvavex.viso.data.ChatActionResult
import it.zenvavex.viso.data.ChatAttachMultiResult
import it.zenvavex.viso.data.ChatAttachResult
import it.zenvavex.viso.data.ChatAttachment
import it.zenvavex.viso.data.ChatRepository
import it.zenvavex.viso.data.ChatSendResult
import it.zenvavex.viso.data.ProtocolloRepository
import it.zenvavex.viso.data.SuggestedDocument
import it.zenvavex.viso.data.VertenzeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatViewModel(
    private val chatRepository: ChatRepository,
    private val vertenzeRepository: VertenzeRepository,
    private val protocolloRepository: ProtocolloRepository,
) : ViewModel() {

    /**
     * Each change goes through update, which applies its lambda to the latest value and retries if
     * another coroutine changed the state in between, so concurrent streams, reloads and
     * attachments do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(ChatUiState())
    /**
     * Used only by ensureSessionId, to create at most one server session at a time.
     */
    private val sessionMutex = Mutex()
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    fun updateInput(text: String) {
        _uiState.update { it.copy(input = text) }
    }

    fun updateTono(value: String?) {
        _uiState.update { it.copy(tono = value) }
    }

    fun updateRiferimentoCcnl(value: String?) {
        _uiState.update { it.copy(riferimentoCcnl = value) }
    }

    /**
     * Invia il messaggio dell'utente con risposta in streaming.
     * Aggiunge subito il messaggio utente e un placeholder assistente vuoto,
     * poi accumula i token ricevuti mentre arrivano.
     */
    fun send() {
        // The session id, tono and riferimentoCcnl sent with the question are read here, at call
        // time; changes made while the reply streams do not affect this request.
        val snapshot = _uiState.value
        val text = snapshot.input.trim()
        // Whitespace-only input such as "   " trims to an empty string and sends nothing; a send
        // while another reply or a regeneration is running is also ignored.
        if (text.isEmpty() || snapshot.sending) return

        // Both messages start without an id because the server id arrives only with the final
        // result; isOwn compares userMessage by reference, so an earlier question with the same
        // text does not count as this send's.
        val userMessage = DisplayMessage(id = null, role = "user", text = text)
        val placeholder = DisplayMessage(id = null, role = "assistant", text = "", isStreaming = true)
        // One update adds the question and placeholder and sets sending, so a second tap cannot
        // start another send before the first has added its messages.
        _uiState.update { state ->
            state.copy(
                messages = state.messages + userMessage + placeholder,
                input = "",
                sending = true,
                error = null,
            )
        }
        // The reply belongs to the conversation on screen only while its question and placeholder
        // are the last two messages; once newConversation or openSession has replaced the list,
        // the reply leaves that conversation as it is.
        fun isOwn(messages: List<DisplayMessage>) =
            messages.size >= 2 && messages[messages.lastIndex - 1] === userMessage

        viewModelScope.launch {
            // sendMessage returns only when the reply is complete; until then onDelta is called
            // once per token.
            val result = chatRepository.sendMessage(
                question = text,
                sessionId = snapshot.sessionId,
                tono = snapshot.tono,
                riferimentoCcnl = snapshot.riferimentoCcnl,
                onDelta = { token ->
                    _uiState.update { state ->
                        val msgs = state.messages.toMutableList()
                        val lastIndex = msgs.lastIndex
                        // Tokens are appended only while the last message is still this send's
                        // streaming placeholder; if the list has been replaced, for example by
                        // newConversation, late tokens are dropped.
                        if (isOwn(msgs) && msgs[lastIndex].isStreaming) {
                            // Tokens are concatenated in arrival order, for example "Il" followed
                            // by " contratto" gives "Il contratto".
                            msgs[lastIndex] = msgs[lastIndex].copy(text = msgs[lastIndex].text + token)
                        }
                        state.copy(messages = msgs)
                    }
                },
            )

            when (result) {
                is ChatSendResult.Success -> {
                    _uiState.update { state ->
                        val msgs = state.messages.toMutableList()
                        val lastIndex = msgs.lastIndex
                        // Computed once, so the placeholder update and the session id adoption
                        // depend on the same check.
                        val own = isOwn(msgs)
                        if (own && msgs[lastIndex].isStreaming) {
                            // The final answer replaces the streamed text, and the server id set
                            // here is what later allows rate and regenerate to address this
                            // message.
                            msgs[lastIndex] = msgs[lastIndex].copy(
                                id = result.messageId,
                                text = result.answer,
                                isStreaming = false,
                                fonte = result.fonte,
                                documentiSuggeriti = result.documentiSuggeriti,
                            )
                        }
                        // sending stays on only while a newer reply still streams at the end.
                        state.copy(
                            messages = msgs,
                            sending = msgs.lastOrNull()?.isStreaming == true,
                            sessionId = if (own) result.sessionId ?: state.sessionId else state.sessionId,
                        )
                    }
                }
                is ChatSendResult.Error -> {
                    // Only this send's placeholder is removed, while it is still the last message;
                    // the user's message stays in the list, and the cleared input is not restored.
                    _uiState.update { state ->
                        val msgs = if (isOwn(state.messages)) state.messages.dropLast(1) else state.messages
                        // The flag is recomputed instead of cleared, for the same reason as in the
                        // success branch.
                        state.copy(
                            messages = msgs,
                            sending = msgs.lastOrNull()?.isStreaming == true,
                            error = result.message,
                        )
                    }
                }
            }
        }
    }

    /**
     * Rigenera l'ultima risposta dell'assistente.
     */
    fun regenerate() {
        // The snapshot is also kept so that the previous answer can be restored if regeneration
        // fails.
        val snapshot = _uiState.value
        if (snapshot.sending) return
        // Only the last assistant reply can be regenerated, and only once it has a server id; for
        // example, with a question followed by an answer with id 42, messageId is 42.
        val lastAssistant = snapshot.messages.lastOrNull { it.role == "assistant" } ?: return
        val messageId = lastAssistant.id ?: return

        // Setting sending blocks send and a second regenerate until this one finishes.
        _uiState.update { it.copy(sending = true, error = null) }

        viewModelScope.launch {
            // The full text received so far is kept here, so each token rewrites the message with
            // the whole string rather than appending to it, and the old answer disappears at the
            // first token.
            var accumulated = ""
            val result = chatRepository.regenerate(
                messageId = messageId,
                tono = snapshot.tono,
                riferimentoCcnl = snapshot.riferimentoCcnl,
                onDelta = { token ->
                    accumulated += token
                    _uiState.update { state ->
                        val msgs = state.messages.toMutableList()
                        // The message is found by id, not by position; if no message with that id
                        // is in the list any more, the token is not shown.
                        val index = msgs.indexOfLast { it.id == messageId }
                        if (index >= 0) {
                            msgs[index] = msgs[index].copy(text = accumulated, isStreaming = true)
                        }
                        state.copy(messages = msgs)
                    }
                },
            )
            when (result) {
                is ChatSendResult.Success -> {
                    _uiState.update { state ->
                        val msgs = state.messages.toMutableList()
                        val index = msgs.indexOfLast { it.id == messageId }
                        if (index >= 0) {
                            msgs[index] = msgs[index].copy(
                                text = result.answer,
                                isStreaming = false,
                                fonte = result.fonte,
                                documentiSuggeriti = result.documentiSuggeriti,
                            )
                        }
                        // sending is cleared whatever else is still streaming.
                        state.copy(messages = msgs, sending = false)
                    }
                }
                is ChatSendResult.Error -> {
                    _uiState.update { state ->
                        val msgs = state.messages.toMutableList()
                        val index = msgs.indexOfLast { it.id == messageId }
                        if (index >= 0) {
                            // The text captured before regeneration is put back and partial output
                            // is discarded; fonte and suggested documents were never changed, so
                            // they stay as they were.
                            msgs[index] = msgs[index].copy(text = lastAssistant.text, isStreaming = false)
                        }
                        state.copy(messages = msgs, sending = false, error = result.message)
                    }
                }
            }
        }
    }

    // --- valutazioni ---

    fun openRatingComment(messageId: Int) {
        // The comment text is reset so text typed for another message does not carry over.
        _uiState.update { it.copy(ratingMessageId = messageId, ratingComment = "") }
    }

    fun closeRatingComment() {
        _uiState.update { it.copy(ratingMessageId = null, ratingComment = "") }
    }

    fun updateRatingComment(text: String) {
        _uiState.update { it.copy(ratingComment = text) }
    }

    /** Invia la valutazione; "rimuovi" la azzera. */
    fun rate(messageId: Int, valutazione: String) {
        viewModelScope.launch {
            // On success only the matching message's local valutazione changes; "rimuovi" is
            // turned into null, and any other value is stored as given.
            when (val result = chatRepository.rate(messageId, valutazione)) {
                is ChatActionResult.Success -> {
                    _uiState.update { state ->
                        val msgs = state.messages.map {
                            if (it.id == messageId) {
                                it.copy(valutazione = if (valutazione == "rimuovi") null else valutazione)
                            } else {
                                it
                            }
                        }
                        state.copy(messages = msgs)
                    }
                }
                is ChatActionResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    /** Salva il commento di valutazione aperto. */
    fun sendRatingComment() {
        val snapshot = _uiState.value
        // Nothing is sent without an open comment dialog or with a blank comment.
        val messageId = snapshot.ratingMessageId ?: return
        val text = snapshot.ratingComment.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            // The comment is sent with an empty valutazione, and the local valutazione of the
            // message is not touched.
            when (val result = chatRepository.rate(messageId, "", text)) {
                is ChatActionResult.Success -> {
                    _uiState.update {
                        // The dialog closes only on success; on error it stays open with the text
                        // kept.
                        it.copy(ratingMessageId = null, ratingComment = "")
                    }
                }
                is ChatActionResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    // --- storico sessioni ---

    fun openSessionsDialog() {
        // The dialog opens at once with whatever list is already in state and is refreshed when
        // loadSessions finishes.
        _uiState.update { it.copy(showSessionsDialog = true) }
        loadSessions()
    }

    fun closeSessionsDialog() {
        // Closing the dialog also leaves rename mode.
        _uiState.update { it.copy(showSessionsDialog = false, renamingSessionId = null) }
    }

    fun updateSessionsSearch(text: String) {
        _uiState.update { it.copy(sessionsSearch = text) }
        loadSessions()
    }

    /** Ricarica l'elenco delle sessioni applicando la ricerca corrente. */
    fun loadSessions() {
        viewModelScope.launch {
            // The query is read when the coroutine runs, and every search keystroke starts a
            // separate reload; a result is shown only while its query is still the search text.
            val query = _uiState.value.sessionsSearch
            val list = chatRepository.listSessions(query)
            // A reply whose query is no longer the search text is dropped; for example, after
            // typing "fe" and then "fer", a late result for "fe" is ignored.
            _uiState.update { if (it.sessionsSearch == query) it.copy(sessions = list) else it }
        }
    }

    /** Carica i messaggi di una sessione e la rende quella corrente. */
    fun openSession(id: Int) {
        viewModelScope.launch {
            val messages = chatRepository.getMessages(id)
            // Stored messages carry fonte and valutazione; suggested documents are not set here.
            val display = messages.map {
                DisplayMessage(
                    id = it.id,
                    role = it.ruolo,
                    text = it.contenuto,
                    fonte = it.fonte,
                    valutazione = it.valutazione,
                )
            }
            // Replacing the messages makes any reply still streaming stop writing into the screen,
            // since its question is no longer near the end; attachments are cleared only locally,
            // and sending is not reset here.
            _uiState.update {
                it.copy(
                    sessionId = id,
                    messages = display,
                    showSessionsDialog = false,
                    input = "",
                    error = null,
                    attachments = emptyList(),
                )
            }
        }
    }

    fun startRenameSession(id: Int, currentTitle: String) {
        _uiState.update {
            // Storing the current title lets the field start from it.
            it.copy(renamingSessionId = id, renamingTitle = currentTitle)
        }
    }

    fun updateRenamingTitle(text: String) {
        _uiState.update { it.copy(renamingTitle = text) }
    }

    fun cancelRenameSession() {
        _uiState.update { it.copy(renamingSessionId = null, renamingTitle = "") }
    }

    fun confirmRenameSession() {
        val sessionId = _uiState.value.renamingSessionId ?: return
        // The title is trimmed before sending, and both values are read when the call is made.
        val title = _uiState.value.renamingTitle.trim()
        viewModelScope.launch {
            val result = chatRepository.renameSession(sessionId, title)
            // Rename mode is left whatever the outcome.
            _uiState.update { it.copy(renamingSessionId = null, renamingTitle = "") }
            when (result) {
                is ChatActionResult.Success -> loadSessions()
                is ChatActionResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    fun deleteSession(id: Int) {
        viewModelScope.launch {
            when (val result = chatRepository.deleteSession(id)) {
                is ChatActionResult.Success -> {
                    // Checked after the server confirms the deletion, against the session that is
                    // open at that moment.
                    val removedCurrent = _uiState.value.sessionId == id
                    // loadSessions starts its own coroutine, so newConversation below runs without
                    // waiting for the reload.
                    loadSessions()
                    if (removedCurrent) {
                        // Se era la sessione aperta, riparti da una conversazione vuota.
                        newConversation()
                    }
                }
                is ChatActionResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    fun deleteAllHistory() {
        viewModelScope.launch {
            when (val result = chatRepository.deleteHistory()) {
                is ChatActionResult.Success -> {
                    // Every field goes back to its initial value, which also closes dialogs and
                    // clears the session id, attachments and any error.
                    _uiState.update { ChatUiState() }
                }
                is ChatActionResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    /**
     * Assicura l'esistenza di una sessione server-side, creandola al primo
     * bisogno. Restituisce l'ID o null se la creazione non riesce.
     */
    private suspend fun ensureSessionId(): Int? = sessionMutex.withLock {
        // Once a session exists its id is reused, so only the first attachment on a new
        // conversation creates one on the server; the lock makes attachments started together wait
        // for that one.
        val existing = _uiState.value.sessionId
        // With a session already open, no server call is made.
        if (existing != null) return@withLock existing
        // A null result means the session could not be created, and the state is left without a
        // session id.
        val created = chatRepository.createSession()
        if (created != null) {
            _uiState.update { it.copy(sessionId = created) }
        }
        created
    }

    /** Allega un file (documento) al contesto della chat. */
    fun attachFile(fileName: String, mimeType: String, bytes: ByteArray) {
        viewModelScope.launch {
            // If session creation fails, the file is not uploaded.
            val sessionId = ensureSessionId()
            if (sessionId == null) {
                _uiState.update { it.copy(error = "Connessione non riuscita. Riprova.") }
                return@launch
            }
            // The attachment is added to the list only after the server confirms it, using the id
            // and name the server returns; tipo is always "documento".
            when (val result = chatRepository.attachFile(sessionId, fileName, mimeType, bytes)) {
                is ChatAttachResult.Success -> _uiState.update { state ->
                    state.copy(
                        attachments = state.attachments + ChatAttachment(
                            id = result.id,
                            nomeFile = result.nomeFile,
                            tipo = "documento",
                        )
                    )
                }
                is ChatAttachResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    /** Allega un documento della knowledge base suggerito. */
    fun attachSuggestedDocument(doc: SuggestedDocument) {
        viewModelScope.launch {
            val sessionId = ensureSessionId()
            if (sessionId == null) {
                _uiState.update { it.copy(error = "Connessione non riuscita. Riprova.") }
                return@launch
            }
            // Only the suggested document's id is sent; the name shown comes from the server
            // reply.
            when (val result = chatRepository.attachKbDocument(sessionId, doc.id)) {
                is ChatAttachResult.Success -> _uiState.update { state ->
                    state.copy(
                        attachments = state.attachments + ChatAttachment(
                            id = result.id,
                            nomeFile = result.nomeFile,
                            tipo = "documento",
                        )
                    )
                }
                is ChatAttachResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    /** Apre il picker vertenze caricando l'elenco. */
    fun openVertenzePicker() {
        _uiState.update { it.copy(showVertenzePicker = true) }
        // The list is fetched again on every opening; until it arrives the picker shows the list
        // from the previous opening, if there was one.
        viewModelScope.launch {
            val list = vertenzeRepository.list()
            _uiState.update { it.copy(vertenzePicker = list) }
        }
    }

    fun closeVertenzePicker() {
        _uiState.update { it.copy(showVertenzePicker = false) }
    }

    /** Allega i documenti di una vertenza selezionata. */
    fun attachVertenza(vertenzaId: Int) {
        viewModelScope.launch {
            val sessionId = ensureSessionId()
            if (sessionId == null) {
                // The picker closes on failure as well as on success.
                _uiState.update { it.copy(error = "Connessione non riuscita. Riprova.", showVertenzePicker = false) }
                return@launch
            }
            // The server may return several attachments for one vertenza, and all of them are
            // appended as returned.
            when (val result = chatRepository.attachVertenza(sessionId, vertenzaId)) {
                is ChatAttachMultiResult.Success -> _uiState.update { state ->
                    state.copy(
                        attachments = state.attachments + result.allegati,
                        showVertenzePicker = false,
                    )
                }
                is ChatAttachMultiResult.Error -> _uiState.update {
                    it.copy(error = result.message, showVertenzePicker = false)
                }
            }
        }
    }

    /** Apre il picker protocollo caricando l'elenco. */
    fun openProtocolloPicker() {
        _uiState.update { it.copy(showProtocolloPicker = true) }
        // As with the vertenze picker, the list from an earlier opening stays visible until this
        // fetch completes.
        viewModelScope.launch {
            val list = protocolloRepository.list()
            _uiState.update { it.copy(protocolloPicker = list) }
        }
    }

    fun closeProtocolloPicker() {
        _uiState.update { it.copy(showProtocolloPicker = false) }
    }

    /** Allega i documenti di una conversazione protocollo selezionata. */
    fun attachProtocollo(protocolloId: Int) {
        viewModelScope.launch {
            val sessionId = ensureSessionId()
            if (sessionId == null) {
                _uiState.update {
                    it.copy(error = "Connessione non riuscita. Riprova.", showProtocolloPicker = false)
                }
                return@launch
            }
            // The protocollo's attachments are appended as returned, and the picker closes in
            // either outcome.
            when (val result = chatRepository.attachProtocollo(sessionId, protocolloId)) {
                is ChatAttachMultiResult.Success -> _uiState.update { state ->
                    state.copy(
                        attachments = state.attachments + result.allegati,
                        showProtocolloPicker = false,
                    )
                }
                is ChatAttachMultiResult.Error -> _uiState.update {
                    it.copy(error = result.message, showProtocolloPicker = false)
                }
            }
        }
    }

    fun removeAttachment(id: Int) {
        // Without a session id no request is made, and the list is left as it is.
        val sessionId = _uiState.value.sessionId ?: return
        viewModelScope.launch {
            // The attachment leaves the local list only after the server confirms the deletion.
            when (val result = chatRepository.deleteAttachment(sessionId, id)) {
                is ChatActionResult.Success -> _uiState.update { state ->
                    state.copy(attachments = state.attachments.filter { it.id != id })
                }
                is ChatActionResult.Error -> _uiState.update { it.copy(error = result.message) }
            }
        }
    }

    /** Avvia una nuova conversazione. */
    fun newConversation() {
        // This replaces the whole state, including sending and attachments; tokens still arriving
        // from an earlier stream are not appended, since the list no longer ends with that
        // stream's question and placeholder.
        _uiState.value = ChatUiState()
    }
}
