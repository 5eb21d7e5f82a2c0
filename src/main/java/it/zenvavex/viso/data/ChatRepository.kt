/*
 * ChatRepository wraps the chat HTTP endpoints. Each public suspend method reads the token from
 * TokenStore and gives up early if none is stored. Otherwise it builds a POST that carries the
 * token both as the api_token field and as a Bearer header, runs it blocking on Dispatchers.IO
 * through ApiClient.client, and turns the JSON reply into a result type. sendMessage and
 * regenerate stream through executeSseRequest, which pushes each text fragment to onDelta before
 * returning the final outcome. runSimpleAction and runAttachAction share the plain action and
 * single-attachment parsing. Failures inside a request become Error results, empty lists or null
 * rather than exceptions.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only field is tokenStore, and the token is read again on every call, so a changed or cleared
 * token takes effect on the next request.
 */
class ChatRepository(private val tokenStore: TokenStore) {

    // Invia una domanda e legge la risposta come flusso SSE. Ogni
    // frammento di testo generato viene passato a onDelta, così la UI
    // aggiorna il testo in tempo reale. Al termine restituisce il
    // risultato completo ("done" o "error").
    suspend fun sendMessage(
        question: String,
        sessionId: Int?,
        tono: String? = null,
        riferimentoCcnl: String? = null,
        onDelta: (String) -> Unit,
    ): ChatSendResult = withContext(Dispatchers.IO) {
        // With no stored token the method returns this Error before any request is built, so
        // nothing reaches the network.
        val token = tokenStore.getToken()
            ?: return@withContext ChatSendResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("question", question)
            .add("api_token", token)
        // Optional values that are null are left out of the form, not sent empty. Without
        // session_id, the Success result's sessionId can only come from a "session" event in the
        // stream, otherwise it stays null.
        sessionId?.let { form.add("session_id", it.toString()) }
        tono?.let { form.add("tono", it) }
        riferimentoCcnl?.let { form.add("riferimento_ccnl", it) }

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/send")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        // This runs inside withContext(Dispatchers.IO), so onDelta is invoked on an IO thread, not
        // on the caller's dispatcher; UI updates from it need to switch threads.
        executeSseRequest(request, sessionId, onDelta)
    }

    /**
     * Rigenera la risposta di un messaggio con parametri opzionali.
     */
    suspend fun regenerate(
        messageId: Int,
        tono: String? = null,
        riferimentoCcnl: String? = null,
        onDelta: (String) -> Unit,
    ): ChatSendResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatSendResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("api_token", token)
        tono?.let { form.add("tono", it) }
        riferimentoCcnl?.let { form.add("riferimento_ccnl", it) }

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/messages/${messageId}/regenerate")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        // null is passed as the starting session id, so the result's sessionId is null unless the
        // stream itself sends a "session" event.
        executeSseRequest(request, null, onDelta)
    }


    /**
     * Blocking and not suspending, so it must only be called from the IO context of sendMessage or
     * regenerate. It returns on the first "done" or "error" block; anything left in the stream is
     * discarded when the response is closed.
     */
    private fun executeSseRequest(
        request: Request,
        initialSessionId: Int?,
        onDelta: (String) -> Unit
    ): ChatSendResult {
        try {
            // use closes the response on every exit, including the early returns from inside the
            // read loop below.
            ApiClient.client.newCall(request).execute().use { response ->
                val responseBody = response.body
                    ?: return ChatSendResult.Error("Risposta vuota dal server.")

                // A non-2xx body that is not JSON, or lacks a non-empty "error", makes runCatching
                // yield null. The message then falls back to the status code, e.g. 503 gives
                // "Errore del server (503).".
                if (!response.isSuccessful) {
                    // Per le risposte non-2xx il corpo è letto come JSON
                    // normale, non come flusso SSE.
                    val errorMsg = runCatching {
                        JSONObject(responseBody.string()).optString("error").takeIf { it.isNotEmpty() }
                    }.getOrNull()
                    return ChatSendResult.Error(errorMsg ?: "Errore del server (${response.code}).")
                }

                // Lettura manuale del formato SSE: una riga "event:", una o
                // più "data:", poi una riga vuota che chiude il blocco.
                val source = responseBody.source()
                // Parser state for the block being assembled; the event name and data buffer are
                // reset after every blank line.
                var currentEvent: String? = null
                val dataBuffer = StringBuilder()
                // Starts as the caller's session id and is replaced if the stream sends a
                // "session" event.
                var resolvedSessionId = initialSessionId

                while (!source.exhausted()) {
                    // readUtf8Line returns null only at end of stream, which ends the loop like
                    // exhausted() would.
                    val line = source.readUtf8Line() ?: break
                    when {
                        line.startsWith("event:") -> {
                            // If a block holds more than one event line, the last one wins.
                            currentEvent = line.removePrefix("event:").trim()
                        }
                        line.startsWith("data:") -> {
                            // Each data line is trimmed and joined with no separator. For example,
                            // data: {"text": followed by data: "ciao"} becomes {"text":"ciao"}.
                            dataBuffer.append(line.removePrefix("data:").trim())
                        }
                        // A blank line closes the block. Lines with any other prefix, such as ids
                        // or SSE comments, fall through the when and are ignored.
                        line.isEmpty() -> {
                            // A block missing either an event name or data is dropped, but the
                            // state is still reset below.
                            if (currentEvent != null && dataBuffer.isNotEmpty()) {
                                // Malformed JSON, or a missing key read with getInt or getString,
                                // throws JSONException. The outer catch reports it as "Connessione
                                // non riuscita".
                                val payload = JSONObject(dataBuffer.toString())

                                // Unrecognised event names are skipped silently and streaming
                                // continues.
                                when (currentEvent) {
                                    "session" -> {
                                        resolvedSessionId = payload.getInt("session_id")
                                    }
                                    "delta" -> {
                                        // Called synchronously in arrival order. An exception
                                        // thrown by onDelta aborts the stream and becomes an Error
                                        // through the outer catch.
                                        onDelta(payload.getString("text"))
                                    }
                                    "done" -> {
                                        // The "done" payload must hold answer and message_id.
                                        // fonte is null when the key is absent or JSON null,
                                        // because isNull is true in both cases.
                                        return ChatSendResult.Success(
                                            answer = payload.getString("answer"),
                                            fonte = if (payload.isNull("fonte")) null else payload.optString("fonte"),
                                            messageId = payload.getInt("message_id"),
                                            sessionId = resolvedSessionId,
                                            documentiSuggeriti = parseSuggestedDocuments(payload),
                                        )
                                    }
                                    "error" -> {
                                        return ChatSendResult.Error(payload.optString("error", "Errore imprevisto."))
                                    }
                                }
                            }
                            currentEvent = null
                            dataBuffer.clear()
                        }
                    }
                }

                // Reached when the stream ends with no "done" or "error" block. Text already
                // passed to onDelta is not carried into this result.
                return ChatSendResult.Error("Connessione interrotta prima della fine della risposta.")
            }
        } catch (e: Exception) {
            // Catches network IOExceptions and JSON parsing errors alike, and turns them into one
            // Error whose text includes the exception message.
            return ChatSendResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    /**
     * Returns an empty list when documenti_suggeriti is absent or not an array. Each entry needs
     * an integer id and a titolo, or getInt/getString throws inside the caller's try.
     */
    private fun parseSuggestedDocuments(json: JSONObject): List<SuggestedDocument> {
        val array: JSONArray = json.optJSONArray("documenti_suggeriti") ?: return emptyList()
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            SuggestedDocument(item.getInt("id"), item.getString("titolo"))
        }
    }

    // Recupera i messaggi di una sessione esistente.
    suspend fun getMessages(sessionId: Int): List<ChatMessage> = withContext(Dispatchers.IO) {
        // With no token the result is an empty list, the same value a session with no messages
        // returns.
        val token = tokenStore.getToken() ?: return@withContext emptyList()

        val form = FormBody.Builder()
            .add("session_id", sessionId.toString())
            .add("api_token", token)

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/messages")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        return@withContext try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()

                // A null body becomes "", and JSONObject("") throws, which the catch below turns
                // into an empty list.
                val bodyString = response.body?.string().orEmpty()
                val messagesArray = JSONObject(bodyString).optJSONArray("messaggi") ?: return@withContext emptyList()

                (0 until messagesArray.length()).map { i ->
                    val item = messagesArray.getJSONObject(i)
                    ChatMessage(
                        id = item.getInt("id"),
                        ruolo = item.getString("ruolo"),
                        contenuto = item.getString("contenuto"),
                        fonte = if (item.isNull("fonte")) null else item.optString("fonte"),
                        valutazione = if (item.isNull("valutazione")) null else item.optString("valutazione"),
                        // Il flag può arrivare come booleano, intero (0/1)
                        // o stringa.
                        preferito = when (val raw = item.opt("preferito")) {
                            is Boolean -> raw
                            is Int -> raw == 1
                            is String -> raw == "1"
                            else -> false
                        },
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Invia la valutazione di un messaggio, con un commento opzionale.
    suspend fun rate(
        messageId: Int,
        valutazione: String,
        commento: String? = null,
    ): ChatActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("api_token", token)
            .add("valutazione", valutazione)
        commento?.let { form.add("commento", it) }

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/messages/${messageId}/rate")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        // Success depends on the body's success flag, not the HTTP status; see runSimpleAction.
        runSimpleAction(request)
    }

    // Crea una nuova sessione di chat e restituisce il suo id, o null in caso di errore.
    suspend fun createSession(): Int? = withContext(Dispatchers.IO) {
        // null stands for a missing token, a non-2xx response, a missing session_id and any
        // exception alike, so callers cannot tell these cases apart.
        val token = tokenStore.getToken() ?: return@withContext null

        val form = FormBody.Builder().add("api_token", token)
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/sessions/new")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        return@withContext try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string().orEmpty())
                if (json.has("session_id")) json.getInt("session_id") else null
            }
        } catch (e: Exception) {
            null
        }
    }

    // Elenca le sessioni, filtrate per testo se search non è vuoto.
    // In caso di errore restituisce una lista vuota.
    suspend fun listSessions(search: String = ""): List<ChatSessionSummary> = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken() ?: return@withContext emptyList()

        val form = FormBody.Builder().add("api_token", token)
        // A blank or whitespace-only search sends no q field. A non-blank search is sent exactly
        // as given, untrimmed.
        if (search.isNotBlank()) form.add("q", search)

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/sessions")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        return@withContext try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val array = JSONObject(response.body?.string().orEmpty()).optJSONArray("sessioni")
                    ?: return@withContext emptyList()
                (0 until array.length()).map { i ->
                    val item = array.getJSONObject(i)
                    // A single entry missing id, titolo, messaggi or ultimo_messaggio_at throws,
                    // and the whole list then comes back empty through the catch.
                    ChatSessionSummary(
                        id = item.getInt("id"),
                        titolo = item.getString("titolo"),
                        messaggi = item.getInt("messaggi"),
                        ultimoMessaggioAt = item.getString("ultimo_messaggio_at"),
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Rinomina manuale di una sessione.
    suspend fun renameSession(id: Int, titolo: String): ChatActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("api_token", token)
            .add("titolo", titolo)

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/sessions/${id}/rename")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        runSimpleAction(request)
    }

    // Elimina una singola sessione.
    suspend fun deleteSession(id: Int): ChatActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder().add("api_token", token)
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/sessions/${id}/delete")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        runSimpleAction(request)
    }

    // Elimina l'intera cronologia chat dell'utente.
    suspend fun deleteHistory(): ChatActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder().add("api_token", token)
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/delete-history")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()

        runSimpleAction(request)
    }

    // Allega un file alla conversazione.
    suspend fun attachFile(sessionId: Int, fileName: String, mimeType: String, bytes: ByteArray): ChatAttachResult =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getToken()
                ?: return@withContext ChatAttachResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

            // toMediaTypeOrNull returns null for an unparseable mimeType. The file part is then
            // sent with no content type rather than failing.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("api_token", token)
                .addFormDataPart("session_id", sessionId.toString())
                .addFormDataPart(
                    "file",
                    fileName,
                    bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
                )
                .build()

            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/chat/attach")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            runAttachAction(request)
        }

    /**
     * Attaches an existing document by id instead of uploading bytes, and shares the response
     * handling of attachFile through runAttachAction.
     */
    suspend fun attachKbDocument(sessionId: Int, documentId: Int): ChatAttachResult =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getToken()
                ?: return@withContext ChatAttachResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

            val form = FormBody.Builder()
                .add("api_token", token)
                .add("session_id", sessionId.toString())
                .add("document_id", documentId.toString())
                .build()

            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/chat/attach-kb-document")
                .header("Authorization", "Bearer $token")
                .post(form)
                .build()

            runAttachAction(request)
        }

    /**
     * Success needs both a 2xx status and an "id" key. Otherwise the Error takes the body's
     * "error" text or a fallback with the code, e.g. "Errore imprevisto (500).".
     */
    private fun runAttachAction(request: Request): ChatAttachResult {
        return try {
            ApiClient.client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                // A non-JSON body, such as an HTML error page, throws here and is reported through
                // the catch as a connection failure.
                val json = JSONObject(bodyString)

                if (response.isSuccessful && json.has("id")) {
                    ChatAttachResult.Success(
                        id = json.getInt("id"),
                        nomeFile = json.getString("nome_file"),
                    )
                } else {
                    ChatAttachResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            }
        } catch (e: Exception) {
            ChatAttachResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    suspend fun attachVertenza(
        sessionId: Int,
        vertenzaId: Int
    ): ChatAttachMultiResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatAttachMultiResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("api_token", token)
            .add("session_id", sessionId.toString())
            .add("vertenza_id", vertenzaId.toString())
            .build()

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/attach-vertenza")
            .header("Authorization", "Bearer $token")
            .post(form)
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                val json = JSONObject(bodyString)

                // A 2xx response without "allegati" is treated as an error. An empty "allegati"
                // array still gives Success with an empty list.
                if (response.isSuccessful && json.has("allegati")) {
                    val arr = json.getJSONArray("allegati")
                    val list = (0 until arr.length()).map { i ->
                        val item = arr.getJSONObject(i)
                        // The tipo is set locally to "vertenza" for every entry, whatever the
                        // server sends.
                        ChatAttachment(
                            id = item.getInt("id"),
                            nomeFile = item.getString("nome_file"),
                            tipo = "vertenza"
                        )
                    }
                    ChatAttachMultiResult.Success(list)
                } else {
                    ChatAttachMultiResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            }
        } catch (e: Exception) {
            ChatAttachMultiResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    /**
     * Same flow as attachVertenza, with protocollo_id in the form and tipo "protocollo" on each
     * returned attachment.
     */
    suspend fun attachProtocollo(
        sessionId: Int,
        protocolloId: Int
    ): ChatAttachMultiResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatAttachMultiResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("api_token", token)
            .add("session_id", sessionId.toString())
            .add("protocollo_id", protocolloId.toString())
            .build()

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/attach-protocollo")
            .header("Authorization", "Bearer $token")
            .post(form)
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                val json = JSONObject(bodyString)

                if (response.isSuccessful && json.has("allegati")) {
                    val arr = json.getJSONArray("allegati")
                    val list = (0 until arr.length()).map { i ->
                        val item = arr.getJSONObject(i)
                        ChatAttachment(
                            id = item.getInt("id"),
                            nomeFile = item.getString("nome_file"),
                            tipo = "protocollo"
                        )
                    }
                    ChatAttachMultiResult.Success(list)
                } else {
                    ChatAttachMultiResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            }
        } catch (e: Exception) {
            ChatAttachMultiResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    /**
     * The attachment id goes in the URL path and the session id in the form body.
     */
    suspend fun deleteAttachment(sessionId: Int, attachmentId: Int): ChatActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ChatActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")

        val form = FormBody.Builder()
            .add("api_token", token)
            .add("session_id", sessionId.toString())
            .build()

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/chat/attachments/${attachmentId}/delete")
            .header("Authorization", "Bearer $token")
            .post(form)
            .build()

        runSimpleAction(request)
    }

    // Helper per gli endpoint che rispondono solo {success:true} o {error}.
    private fun runSimpleAction(request: Request): ChatActionResult {
        return try {
            ApiClient.client.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()
                val json = JSONObject(bodyString)

                if (json.optBoolean("success", false)) ChatActionResult.Success
                else ChatActionResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
            }
        } catch (e: Exception) {
            ChatActionResult.Error("Connessione non riuscita: ${e.message}")
        }
    }
}
