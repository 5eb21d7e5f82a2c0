/*
 * Fetches, inspects, reassigns and downloads protocol register entries over HTTP, running each
 * blocking OkHttp call on the IO dispatcher. Every public method first reads the token from
 * tokenStore, sends it both as a form field and as a Bearer header in a POST, and maps the
 * response into a domain value. list and show fall back to an empty list or null on any failure,
 * while assignFascicolo and download return an error result carrying a server or connection
 * message. parseVoce turns each JSON entry into a ProtocolloVoce for list and show.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Calls the protocollo endpoints.
 * Authentication is the form-encoded `api_token` plus a Bearer header.
 */
class ProtocolloRepository(private val tokenStore: TokenStore) {

    /**
     * A nullable [anno]/[direzione] browses every year/direction; a blank [search] disables
     * full-text search.
     */
    suspend fun list(anno: Int? = null, direzione: String? = null, search: String = ""): List<ProtocolloVoce> =
        withContext(Dispatchers.IO) {
            // A missing token returns an empty list before any request is built, so the caller
            // gets the same value as for an empty register.
            val token = tokenStore.getToken() ?: return@withContext emptyList()
            val body = FormBody.Builder()
                .add("api_token", token)
                .apply {
                    // Filters are added only when set; e.g. anno = 7, a blank direzione and an
                    // empty search send just api_token and anno=7.
                    if (anno != null) add("anno", anno.toString())
                    if (!direzione.isNullOrBlank()) add("direzione", direzione)
                    if (search.isNotBlank()) add("q", search)
                }
                .build()
            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/protocollo")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            try {
                // use closes the response on every exit path, including the early returns inside
                // the lambda.
                ApiClient.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext emptyList()
                    // A missing body or a JSON without a "protocollo" array gives an empty list;
                    // malformed JSON throws and is caught below.
                    val json = JSONObject(response.body?.string() ?: return@withContext emptyList())
                    val arr = json.optJSONArray("protocollo") ?: return@withContext emptyList()
                    (0 until arr.length()).map { parseVoce(arr.getJSONObject(it)) }
                }
            } catch (e: Exception) {
                // Any exception, from the network or from parsing (e.g. one entry lacking "id"),
                // discards the whole list rather than returning partial results.
                emptyList()
            }
        }

    /** Single protocol entry's detail, or `null` on any error. */
    suspend fun show(id: Int): ProtocolloVoce? = withContext(Dispatchers.IO) {
        // Same authentication and error handling as list, but the single entry is read from the
        // "voce" object.
        val token = tokenStore.getToken() ?: return@withContext null
        val body = FormBody.Builder().add("api_token", token).build()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/protocollo/$id")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string() ?: return@withContext null)
                val voce = json.optJSONObject("voce") ?: return@withContext null
                parseVoce(voce)
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Links the protocol entry to a fascicolo; a null `fascicoloId` is sent as 0. */
    suspend fun assignFascicolo(id: Int, fascicoloId: Int?): VertenzeActionResult =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getToken()
                ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
            val body = FormBody.Builder()
                .add("api_token", token)
                .add("fascicolo_id", (fascicoloId ?: 0).toString())
                .build()
            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/protocollo/$id/fascicolo")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            try {
                ApiClient.client.newCall(request).execute().use { response ->
                    val json = JSONObject(response.body?.string() ?: "")
                    // Success depends only on the body's "success" flag, not on the HTTP status.
                    // An empty or non-JSON body makes JSONObject throw, so it is reported as a
                    // connection failure. Otherwise the server's "error" text is used, or a
                    // fallback quoting the status, e.g. "Errore imprevisto (500).".
                    if (json.optBoolean("success", false)) VertenzeActionResult.Success
                    else VertenzeActionResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            } catch (e: Exception) {
                VertenzeActionResult.Error("Connessione non riuscita: ${e.message}")
            }
        }

    /**
     * Downloads the protocol entry's attached file. A successful response that is not JSON is
     * the file itself; otherwise the body is read as a JSON `{"error": …}`.
     */
    suspend fun download(id: Int): ProtocolloDownloadResult = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
            ?: return@withContext ProtocolloDownloadResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
        val body = FormBody.Builder().add("api_token", token).build()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/protocollo/$id/download")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        try {
            ApiClient.client.newCall(request).execute().use { response ->
                val contentType = response.header("Content-Type") ?: "application/octet-stream"
                if (response.isSuccessful && !contentType.startsWith("application/json")) {
                    val disposition = response.header("Content-Disposition") ?: ""
                    // Takes the first filename= value, dropping optional quotes and stopping at a
                    // semicolon, then URL-decodes it; e.g. attachment; filename="a%20b.pdf" gives
                    // "a b.pdf". "documento" is used when the header or match is absent.
                    val filename = Regex("filename=\"?([^\";]+)\"?")
                        .find(disposition)?.groupValues?.get(1)
                        ?.let { URLDecoder.decode(it, "UTF-8") }
                        ?: "documento"
                    // The whole file is read into memory.
                    val bytes = response.body?.bytes()
                        ?: return@withContext ProtocolloDownloadResult.Error("Risposta vuota dal server.")
                    ProtocolloDownloadResult.Success(filename, contentType, bytes)
                } else {
                    // Reached for non-2xx statuses and for JSON responses alike; an empty body
                    // throws and ends up as a connection error.
                    val json = JSONObject(response.body?.string() ?: "")
                    ProtocolloDownloadResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            }
        } catch (e: Exception) {
            ProtocolloDownloadResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    /**
     * id, numero, anno and direzione are required, so a missing one throws and fails the calling
     * method. Plain text fields default to "". The optional strings become null when JSON null or
     * blank, so a JSON null never surfaces as text. vertenzaId is null only when absent or null.
     */
    private fun parseVoce(v: JSONObject) = ProtocolloVoce(
        id                   = v.getInt("id"),
        numero               = v.getInt("numero"),
        anno                 = v.getInt("anno"),
        direzione            = v.getString("direzione"),
        dataProtocollo       = v.optString("data_protocollo", ""),
        mittenteDestinatario = v.optString("mittente_destinatario", ""),
        oggetto              = v.optString("oggetto", ""),
        note                 = v.optString("note").takeUnless{ v.isNull("note") || it.isBlank() },
        nomeFile             = v.optString("nome_file").takeUnless{ v.isNull("nome_file") || it.isBlank() },
        vertenzaId           = if (v.isNull("vertenza_id")) null else v.optInt("vertenza_id"),
        fascicoloNome        = v.optString("fascicolo_nome").takeUnless{ v.isNull("fascicolo_nome") || it.isBlank() },
        autoreNome           = v.optString("autore_nome").takeUnless{ v.isNull("autore_nome") || it.isBlank() },
        autoreCognome        = v.optString("autore_cognome").takeUnless{ v.isNull("autore_cognome") || it.isBlank() },
    )
}
