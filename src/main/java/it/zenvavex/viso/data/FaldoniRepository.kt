/*
 * Wraps the server's faldoni endpoints. Each public call first reads the token from TokenStore
 * and, if it is absent, returns an empty list, null or a session-expired Error without touching
 * the network. Every request is a POST on ApiClient.client that sends the token twice: as a Bearer
 * header and as the api_token form field. The call blocks inside Dispatchers.IO. list and show
 * parse the JSON into Faldone and Vertenza objects, while create, rename and delete all pass
 * through runAction.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// Client API per i faldoni: ogni metodo restituisce un default sicuro
// (null/lista vuota/Error...) invece di lanciare.
class FaldoniRepository(private val tokenStore: TokenStore) {

    /**
     * An empty list comes back when the status is not 2xx, when the "faldoni" key is missing, or
     * on any exception. A row without id or titolo throws from getInt or getString, so one bad row
     * empties the whole result.
     */
    suspend fun list(): List<Faldone> = withContext(Dispatchers.IO) {
        val token = tokenStore.token ?: return@withContext emptyList()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/faldoni")
            .header("Authorization", "Bearer $token")
            .post(FormBody.Builder().add("api_token", token).build())
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList<Faldone>()
                val json = JSONObject(response.body?.string().orEmpty())
                val array = json.optJSONArray("faldoni") ?: return@withContext emptyList<Faldone>()
                (0 until array.length()).map { parseFaldoneListRow(array.getJSONObject(it)) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun create(titolo: String, descrizione: String?): VertenzeActionResult =
        withContext(Dispatchers.IO) {
            val token = tokenStore.token
                ?: return@withContext VertenzeActionResult.Error(
                    "Sessione scaduta, effettua di nuovo l'accesso."
                )
            val form = FormBody.Builder()
                .add("api_token", token)
                .add("titolo", titolo)
            // A null descrizione leaves the field out of the form entirely rather than sending it
            // empty.
            if (descrizione != null) form.add("descrizione", descrizione)

            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/faldoni/create")
                .header("Authorization", "Bearer $token")
                .post(form.build())
                .build()

            runAction(request)
        }

    /**
     * Returns null when the token is missing, the status is not 2xx, the "faldone" object is
     * absent, or any exception is thrown.
     */
    suspend fun show(id: Int): FaldoneDetail? = withContext(Dispatchers.IO) {
        val token = tokenStore.token ?: return@withContext null
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/faldoni/$id")
            .header("Authorization", "Bearer $token")
            .post(FormBody.Builder().add("api_token", token).build())
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val root = JSONObject(response.body?.string().orEmpty())
                val faldoneJson = root.optJSONObject("faldone") ?: return@withContext null
                // Il numero di fascicoli è quello della lista interna.
                val fascicoliArray = faldoneJson.optJSONArray("fascicoli") ?: JSONArray()
                val faldone = parseFaldoneDetailRow(faldoneJson, fascicoliArray.length())
                // If one entry fails parseVertenza, the exception reaches the catch below and the
                // whole detail becomes null.
                val fascicoli = (0 until fascicoliArray.length()).map {
                    parseVertenza(fascicoliArray.getJSONObject(it))
                }
                // can_manage is read from the top-level object, not from "faldone", and a missing
                // key counts as false.
                FaldoneDetail(
                    faldone = faldone,
                    fascicoli = fascicoli,
                    canManage = root.optBoolean("can_manage", false)
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    suspend fun rename(id: Int, titolo: String): VertenzeActionResult =
        withContext(Dispatchers.IO) {
            val token = tokenStore.token
                ?: return@withContext VertenzeActionResult.Error(
                    "Sessione scaduta, effettua di nuovo l'accesso."
                )
            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/faldoni/$id/rename")
                .header("Authorization", "Bearer $token")
                .post(
                    FormBody.Builder()
                        .add("api_token", token)
                        .add("titolo", titolo)
                        .build()
                )
                .build()

            runAction(request)
        }

    suspend fun delete(id: Int): VertenzeActionResult = withContext(Dispatchers.IO) {
        val token = tokenStore.token
            ?: return@withContext VertenzeActionResult.Error(
                "Sessione scaduta, effettua di nuovo l'accesso."
            )
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/faldoni/$id/delete")
            .header("Authorization", "Bearer $token")
            .post(FormBody.Builder().add("api_token", token).build())
            .build()

        runAction(request)
    }

    /**
     * isNull is true both for a JSON null and for a missing key, so either case gives a null
     * descrizione instead of the text "null". Counts default to 0 and updated_at to "".
     */
    private fun parseFaldoneListRow(f: JSONObject): Faldone = Faldone(
        f.getInt("id"),
        f.getString("titolo"),
        if (f.isNull("descrizione")) null else f.optString("descrizione"),
        f.optInt("fascicoli_totali", 0),
        f.optInt("fascicoli_visibili", 0),
        f.optString("updated_at", "")
    )

    /**
     * Both count fields receive the same value. For example, 3 embedded fascicoli give 3 and 3,
     * whatever totals the server sends.
     */
    private fun parseFaldoneDetailRow(f: JSONObject, fascicoliCount: Int): Faldone = Faldone(
        f.getInt("id"),
        f.getString("titolo"),
        if (f.isNull("descrizione")) null else f.optString("descrizione"),
        fascicoliCount,
        fascicoliCount,
        f.optString("updated_at", "")
    )

    /**
     * The HTTP status is never checked, so the result depends only on the body's "success" flag.
     * For example, a 403 with {"success":false} and no "error" yields "Errore imprevisto (403)."
     */
    private fun runAction(request: Request): VertenzeActionResult = try {
        ApiClient.client.newCall(request).execute().use { response ->
            val body = JSONObject(response.body?.string().orEmpty())
            if (body.optBoolean("success", false)) {
                VertenzeActionResult.Success
            } else {
                VertenzeActionResult.Error(
                    body.optString("error", "Errore imprevisto (${response.code}).")
                )
            }
        }
    } catch (e: Exception) {
        // This catches both network failures and bodies that are not JSON. A null exception
        // message appears as the text "null".
        VertenzeActionResult.Error("Connessione non riuscita: ${e.message}")
    }
}
