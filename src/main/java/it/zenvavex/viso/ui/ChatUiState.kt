/*
 * Holds the chat screen's state as one immutable value: the messages, the input text, the sending
 * flag and error, plus the fields for rating, the sessions dialog with search and rename,
 * attachments, and the vertenze and protocollo pickers. Being a data class, it gets copy() for
 * changing single fields.
 */
package it.zenvavex.viso.ui

import it.zenvavex.viso.data.ChatAttachment
import it.zenvavex.viso.data.ChatSessionSummary
import it.zenvavex.viso.data.ProtocolloVoce
import it.zenvavex.viso.data.Vertenza

/**
 * Every property has a default, so ChatUiState() starts with empty lists and strings, null ids,
 * and all show flags false.
 */
data class ChatUiState(
    val messages: List<DisplayMessage> = emptyList(),
    val input: String = "",
    val sending: Boolean = false,
    val error: String? = null,
    val sessionId: Int? = null,
    val tono: String? = null,
    val riferimentoCcnl: String? = null,
    // Rating
    val ratingMessageId: Int? = null,
    val ratingComment: String = "",
    // Sessions
    val sessions: List<ChatSessionSummary> = emptyList(),
    val showSessionsDialog: Boolean = false,
    val sessionsSearch: String = "",
    val renamingSessionId: Int? = null,
    val renamingTitle: String = "",
    // Attachments
    val attachments: List<ChatAttachment> = emptyList(),
    val showVertenzePicker: Boolean = false,
    val vertenzePicker: List<Vertenza> = emptyList(),
    // Protocollo picker
    val showProtocolloPicker: Boolean = false,
    val protocolloPicker: List<ProtocolloVoce> = emptyList(),
)
