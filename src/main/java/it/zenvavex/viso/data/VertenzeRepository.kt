/*
 * Gives the app read and write access to vertenze through form-encoded POST calls on
 * Dispatchers.IO, sending the stored token both as the api_token field and as a Bearer header.
 * Reads (list, show) turn every failure into an empty list or null, so callers cannot tell an
 * error apart from no data. Writes build their form and pass the request to runAction, which reads
 * the JSON body into a VertenzeActionResult. parseVertenza is shared by list and show so both read
 * a vertenza the same way.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestione Vertenze: elenco, dettaglio con aggiornamenti e azioni di scrittura sul server.
 */
class VertenzeRepository(private val tokenStore: TokenStore) {

    /** POST /api/vertenze, opzionalmente filtrato per testo e stato. */
    suspend fun list(search: String = "", stato: String = ""): List<Vertenza> = withContext(Dispatchers.IO) {
        // Without a token the call returns at once and no request is made, the same result as a
        // search with no matches.
        val token = tokenStore.token ?: return@withContext emptyList()
        // Blank filters are left out of the form, so search = "  " sends no q field at all.
        val body = FormBody.Builder()
            .add("api_token", token)
            .apply { if (search.isNotBlank()) add("q", search) }
            .apply { if (stato.isNotBlank()) add("stato_filtro", stato) }
            .build()
        val request = Request.Builder()
            .url(ApiClient.baseUrl + "/api/vertenze")
            .header("Authorization", "Bearer " + token)
            .post(body)
            .build()
        // The try covers the call and the parsing, so a network error or a JSONException ends up
        // as an empty list.
        try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                // A missing body becomes "", which JSONObject rejects, so the catch below returns
                // the empty list.
                val json = JSONObject(response.body?.string().orEmpty())
                // Each element goes through parseVertenza; if any one lacks a required key, the
                // exception drops the whole list, not just that item.
                val arr = json.optJSONArray("vertenze") ?: return@withContext emptyList()
                (0 until arr.length()).map { parseVertenza(arr.getJSONObject(it)) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** POST /api/vertenze/{id}: vertenza con la cronologia aggiornamenti, o null se assente o in caso di errore. */
    suspend fun show(id: Int): VertenzaDetail? = withContext(Dispatchers.IO) {
        // No token gives null, the same value as a missing vertenza or a failed call.
        val token = tokenStore.token ?: return@withContext null
        val body = FormBody.Builder().add("api_token", token).build()
        val request = Request.Builder()
            .url(ApiClient.baseUrl + "/api/vertenze/" + id)
            .header("Authorization", "Bearer " + token)
            .post(body)
            .build()
        try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string().orEmpty())
                // A 2xx reply without a "vertenza" object still counts as not found.
                val vertenza = json.optJSONObject("vertenza") ?: return@withContext null
                // A missing history is not an error: the detail is returned with an empty list.
                val aggArr = json.optJSONArray("aggiornamenti") ?: JSONArray()
                // Updates keep the server's order; a missing id, data, descrizione or created_at
                // throws and makes show return null.
                val aggiornamenti = (0 until aggArr.length()).map { i ->
                    val a = aggArr.getJSONObject(i)
                    // Author fields map JSON null and blank text to null (e.g. "" or "  " gives
                    // null), while esito maps only JSON null to null, so an empty esito stays "".
                    Aggiornamento(
                        id = a.getInt("id"),
                        data = a.getString("data"),
                        descrizione = a.getString("descrizione"),
                        esito = if (a.isNull("esito")) null else a.optString("esito"),
                        createdAt = a.getString("created_at"),
                        autoreNome = if (a.isNull("autore_nome")) null else a.optString("autore_nome").ifBlank { null },
                        autoreCognome = if (a.isNull("autore_cognome")) null else a.optString("autore_cognome").ifBlank { null }
                    )
                }
                // The vertenza is parsed only after the history; if it lacks a required key, the
                // catch turns the whole result into null.
                VertenzaDetail(parseVertenza(vertenza), aggiornamenti)
            }
        } catch (e: Exception) {
            null
        }
    }

    /** POST /api/vertenze/create (azienda null -> campo non inviato). */
    suspend fun create(dipendenteNome: String, azienda: String?, oggetto: String, dataApertura: String): VertenzeActionResult =
        withContext(Dispatchers.IO) {
            // A missing token yields an Error without reaching the network; every write method
            // below begins with this same check.
            val token = tokenStore.token
                ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
            // Only a null azienda leaves the field out; an empty string is still sent as an empty
            // value.
            val form = FormBody.Builder()
                .add("api_token", token)
                .add("dipendente_nome", dipendenteNome)
                .add("oggetto", oggetto)
                .add("data_apertura", dataApertura)
                .apply { if (azienda != null) add("azienda", azienda) }
                .build()
            // runAction blocks, which is why it runs inside this IO context.
            runAction(
                Request.Builder()
                    .url(ApiClient.baseUrl + "/api/vertenze/create")
                    .header("Authorization", "Bearer " + token)
                    .post(form)
                    .build()
            )
        }

    /** POST /api/vertenze/{id}/stato. */
    suspend fun updateStato(id: Int, stato: String): VertenzeActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token
            ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
        // stato is sent as given; nothing here checks it against STATI.
        val form = FormBody.Builder().add("api_token", token).add("stato", stato).build()
        runAction(
            Request.Builder()
                .url(ApiClient.baseUrl + "/api/vertenze/" + id + "/stato")
                .header("Authorization", "Bearer " + token)
                .post(form)
                .build()
        )
    }

    /** POST /api/vertenze/{id}/delete. */
    suspend fun delete(id: Int): VertenzeActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token
            ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
        // Only the token is sent; the id travels in the URL path.
        val form = FormBody.Builder().add("api_token", token).build()
        runAction(
            Request.Builder()
                .url(ApiClient.baseUrl + "/api/vertenze/" + id + "/delete")
                .header("Authorization", "Bearer " + token)
                .post(form)
                .build()
        )
    }

    /** POST /api/vertenze/{id}/aggiornamenti/create (esito null ammesso). */
    suspend fun addAggiornamento(vertenzaId: Int, data: String, descrizione: String, esito: String?): VertenzeActionResult =
        withContext(Dispatchers.IO) {
            val token = tokenStore.token
                ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
            // A null esito is left out of the form, while any other value, ESITI or not, is sent
            // unchanged.
            val form = FormBody.Builder()
                .add("api_token", token)
                .add("data", data)
                .add("descrizione", descrizione)
                .apply { if (esito != null) add("esito", esito) }
                .build()
            runAction(
                Request.Builder()
                    .url(ApiClient.baseUrl + "/api/vertenze/" + vertenzaId + "/aggiornamenti/create")
                    .header("Authorization", "Bearer " + token)
                    .post(form)
                    .build()
            )
        }

    /** POST /api/vertenze/{id}/aggiornamenti/{aggId}/delete. */
    suspend fun deleteAggiornamento(vertenzaId: Int, aggiornamentoId: Int): VertenzeActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token
            ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
        // Both ids go in the path, vertenza first and update second.
        val form = FormBody.Builder().add("api_token", token).build()
        runAction(
            Request.Builder()
                .url(ApiClient.baseUrl + "/api/vertenze/" + vertenzaId + "/aggiornamenti/" + aggiornamentoId + "/delete")
                .header("Authorization", "Bearer " + token)
                .post(form)
                .build()
        )
    }

    /** POST /api/vertenze/{id}/faldone: faldoneId null viene inviato come 0. */
    suspend fun assignFaldone(vertenzaId: Int, faldoneId: Int?): VertenzeActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token
            ?: return@withContext VertenzeActionResult.Error("Sessione scaduta, effettua di nuovo l'accesso.")
        // A null faldoneId is sent as the text "0", so assignFaldone(5, null) posts faldone_id=0.
        val form = FormBody.Builder()
            .add("api_token", token)
            .add("faldone_id", (faldoneId ?: 0).toString())
            .build()
        runAction(
            Request.Builder()
                .url(ApiClient.baseUrl + "/api/vertenze/" + vertenzaId + "/faldone")
                .header("Authorization", "Bearer " + token)
                .post(form)
                .build()
        )
    }

    /** Esegue una POST di scrittura e traduce il JSON `{success, error?}` nel risultato. */
    private fun runAction(request: Request): VertenzeActionResult = try {
        // The HTTP status is never checked here, only the body: a 500 reply with {"success":true}
        // counts as Success, and {"success":false} without "error" gives "Errore imprevisto
        // (500).". A body that is not JSON throws and gets the connection message below.
        ApiClient.client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty())
            // A missing success key counts as false, so it becomes an Error.
            if (json.optBoolean("success", false)) VertenzeActionResult.Success
            else VertenzeActionResult.Error(json.optString("error", "Errore imprevisto (" + response.code + ")."))
        }
    } catch (e: Exception) {
        // If the exception has no message, the text ends in "null".
        VertenzeActionResult.Error("Connessione non riuscita: " + e.message)
    }

    /**
     * Value lists that callers can offer as choices; no method in this file reads them.
     */
    companion object {
        val STATI = listOf("aperta", "in_corso", "chiusa_positiva", "chiusa_negativa")
        val ESITI = listOf("positivo", "negativo", "neutro")
    }
}

/**
 * id, dipendente_nome, oggetto, stato and data_apertura are required and throw JSONException when
 * missing. Optional keys map to null whether they are absent or JSON null, and aggiornamenti_count
 * falls back to 0. Unlike the update authors, blank strings here stay blank.
 */
fun parseVertenza(v: JSONObject): Vertenza = Vertenza(
    id = v.getInt("id"),
    dipendenteNome = v.getString("dipendente_nome"),
    azienda = if (v.isNull("azienda")) null else v.optString("azienda"),
    oggetto = v.getString("oggetto"),
    stato = v.getString("stato"),
    dataApertura = v.getString("data_apertura"),
    aggiornamentiCount = v.optInt("aggiornamenti_count", 0),
    uploaderNome = if (v.isNull("uploader_nome")) null else v.optString("uploader_nome"),
    uploaderCognome = if (v.isNull("uploader_cognome")) null else v.optString("uploader_cognome"),
    faldoneId = if (v.isNull("faldone_id")) null else v.optInt("faldone_id"),
    faldoneTitolo = if (v.isNull("faldone_titolo")) null else v.optString("faldone_titolo"),
)
