/*
 * Sends the dashboard reminder requests to the server and turns the JSON replies into a list of
 * Promemoria or a PromemoriaActionResult. Each method reads the token from tokenStore, sends it
 * both as the api_token form field and as a Bearer header, and runs the blocking OkHttp call
 * inside Dispatchers.IO. list parses the reply itself and turns any failure into an empty list.
 * create, update, complete and delete build their own forms but leave the outcome to runAction.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class DashboardRepository(private val tokenStore: TokenStore) {

    suspend fun list(): List<Promemoria> = withContext(Dispatchers.IO) {
        // With no token, no request is sent and the result is the same empty list a server error
        // gives, so callers cannot tell the two cases apart.
        val token = tokenStore.token ?: return@withContext emptyList()
        val body = FormBody.Builder().add("api_token", token).build()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/dashboard/promemoria")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { r ->
                if (!r.isSuccessful) return@withContext emptyList()
                // A missing body becomes an empty string, which JSONObject rejects with a
                // JSONException that the catch below turns into an empty list.
                val obj = JSONObject(r.body?.string().orEmpty())
                val arr = obj.optJSONArray("promemoria") ?: return@withContext emptyList()
                (0 until arr.length()).map { i ->
                    arr.getJSONObject(i).let { p ->
                        Promemoria(
                            id = p.getInt("id"),
                            serieId = if (p.isNull("serie_id")) null else p.optInt("serie_id"),
                            titolo = p.getString("titolo"),
                            dataScadenza = p.getString("data_scadenza"),
                            note = if (p.isNull("note")) null else p.optString("note")
                        )
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun create(
        titolo: String,
        dataScadenza: String,
        note: String?,
        tipoRicorrenza: TipoRicorrenza = TipoRicorrenza.NESSUNA,
        intervalloGiorni: Int? = null,
        ripetiFinoAl: String? = null
    ): PromemoriaActionResult = withContext(Dispatchers.IO) {
        // A missing token returns the session-expired Error at once, without contacting the
        // server.
        val token = tokenStore.token ?: return@withContext PromemoriaActionResult.Error(
            "Sessione scaduta, effettua di nuovo l'accesso."
        )
        val form = FormBody.Builder()
            .add("api_token", token)
            .add("titolo", titolo)
            .add("data_scadenza", dataScadenza)
            .add("tipo_ricorrenza", tipoRicorrenza.valore)
        // A null note leaves the field out of the form rather than sending it empty.
        note?.let { form.add("note", it) }
        // intervallo_giorni is sent only for INTERVALLO_GIORNI; for example, a value of 7 passed
        // with NESSUNA is silently left out.
        if (tipoRicorrenza == TipoRicorrenza.INTERVALLO_GIORNI) {
            intervalloGiorni?.let { form.add("intervallo_giorni", it.toString()) }
        }
        // ripeti_fino_al is sent only for a repeating reminder and is ignored with NESSUNA.
        if (tipoRicorrenza != TipoRicorrenza.NESSUNA) {
            ripetiFinoAl?.let { form.add("ripeti_fino_al", it) }
        }
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/dashboard/promemoria/create")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()
        // runAction has no dispatcher of its own and relies on running inside this IO context.
        runAction(request)
    }

    suspend fun update(
        id: Int,
        titolo: String,
        dataScadenza: String,
        note: String?,
        ambito: AmbitoModifica = AmbitoModifica.SOLO_QUESTO,
        tipoRicorrenza: TipoRicorrenza = TipoRicorrenza.NESSUNA,
        intervalloGiorni: Int? = null,
        ripetiFinoAl: String? = null
    ): PromemoriaActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token ?: return@withContext PromemoriaActionResult.Error(
            "Sessione scaduta, effettua di nuovo l'accesso."
        )
        // This form differs from the create form only by ambito, which is sent along with the
        // reminder id carried in the URL.
        val form = FormBody.Builder()
            .add("api_token", token)
            .add("titolo", titolo)
            .add("data_scadenza", dataScadenza)
            .add("ambito", ambito.valore)
            .add("tipo_ricorrenza", tipoRicorrenza.valore)
        note?.let { form.add("note", it) }
        // Intervallo solo per ricorrenza a giorni, limite solo se il promemoria ripete.
        if (tipoRicorrenza == TipoRicorrenza.INTERVALLO_GIORNI) {
            intervalloGiorni?.let { form.add("intervallo_giorni", it.toString()) }
        }
        if (tipoRicorrenza != TipoRicorrenza.NESSUNA) {
            ripetiFinoAl?.let { form.add("ripeti_fino_al", it) }
        }
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/dashboard/promemoria/$id/update")
            .header("Authorization", "Bearer $token")
            .post(form.build())
            .build()
        runAction(request)
    }

    suspend fun complete(id: Int): PromemoriaActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token ?: return@withContext PromemoriaActionResult.Error(
            "Sessione scaduta, effettua di nuovo l'accesso."
        )
        val body = FormBody.Builder().add("api_token", token).build()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/dashboard/promemoria/$id/complete")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        runAction(request)
    }

    suspend fun delete(
        id: Int,
        ambito: AmbitoModifica = AmbitoModifica.SOLO_QUESTO
    ): PromemoriaActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token ?: return@withContext PromemoriaActionResult.Error(
            "Sessione scaduta, effettua di nuovo l'accesso."
        )
        // As in update, ambito sets how far the deletion reaches; it defaults to SOLO_QUESTO.
        val body = FormBody.Builder()
            .add("api_token", token)
            .add("ambito", ambito.valore)
            .build()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/dashboard/promemoria/$id/delete")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()
        runAction(request)
    }

    // Esito uniforme di create/update/complete/delete: successo solo con "success": true.
    private fun runAction(request: Request): PromemoriaActionResult =
        try {
            // The HTTP status is not checked, so the outcome rests only on the body's success
            // flag. If the body is not JSON, the resulting exception is reported with the
            // connection-failure message.
            ApiClient.client.newCall(request).execute().use { r ->
                val obj = JSONObject(r.body?.string().orEmpty())
                if (obj.optBoolean("success", false)) {
                    PromemoriaActionResult.Success
                } else {
                    // The server's error text is used when present; otherwise the status code is
                    // added, so a 500 with body {} gives "Errore imprevisto (500).".
                    PromemoriaActionResult.Error(
                        obj.optString("error", "Errore imprevisto (${r.code}).")
                    )
                }
            }
        } catch (e: Exception) {
            PromemoriaActionResult.Error("Connessione non riuscita: ${e.message}")
        }
}
