/*
 * Runs a two-step sign-in against the backend. `login` posts the credentials and returns a ticket.
 * `verifyOtp` trades that ticket and a code for a token and user details, and saves the token in
 * `tokenStore`. `logout` reads that saved token, tells the server, then clears the store. Each
 * call blocks on the IO dispatcher, and in `login` and `verifyOtp` any failure of the call or of
 * JSON parsing comes back as an `Error` value.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

class AuthRepository(private val tokenStore: TokenStore) {

    /**
     * Returns `OtpRequired` only for a 2xx response whose body has `login_ticket`, and that ticket
     * must then be passed to `verifyOtp`; nothing is stored at this step.
     */
    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = FormBody.Builder()
            .add("email", email)
            .add("password", password)
            .build()

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/auth/login")
            .post(body)
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string() ?: "")
                if (response.isSuccessful && json.has("login_ticket")) {
                    LoginResult.OtpRequired(loginTicket = json.getString("login_ticket"))
                } else {
                    // A 2xx response without a ticket also ends here; with no `error` field, a 500
                    // gives "Errore imprevisto (500).".
                    LoginResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            }
        } catch (e: Exception) {
            LoginResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    suspend fun verifyOtp(loginTicket: String, codice: String, deviceLabel: String): VerifyOtpResult = withContext(Dispatchers.IO) {
        val body = FormBody.Builder()
            .add("login_ticket", loginTicket)
            .add("codice", codice)
            .add("device_label", deviceLabel)
            .build()

        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/auth/verify-otp")
            .post(body)
            .build()

        try {
            ApiClient.client.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string() ?: "")
                if (response.isSuccessful && json.has("token")) {
                    val token = json.getString("token")
                    // A missing `user` object or user field throws here, before `saveToken`, so
                    // the token is stored only when the whole user parsed.
                    val u = json.getJSONObject("user")
                    val user = UserInfo(
                        id = u.getInt("id"),
                        nome = u.getString("nome"),
                        cognome = u.getString("cognome"),
                        email = u.getString("email"),
                        ruolo = u.getString("ruolo"),
                    )
                    tokenStore.saveToken(token)
                    VerifyOtpResult.Success(token, user)
                } else {
                    VerifyOtpResult.Error(json.optString("error", "Errore imprevisto (${response.code})."))
                }
            }
        } catch (e: Exception) {
            VerifyOtpResult.Error("Connessione non riuscita: ${e.message}")
        }
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // With no saved token there is nothing to revoke, so it returns without a request and
        // without clearing the store.
        val token = tokenStore.getToken() ?: return@withContext
        val body = FormBody.Builder().add("api_token", token).build()
        val request = Request.Builder()
            .url("${ApiClient.baseUrl}/api/auth/logout")
            .post(body)
            .header("Authorization", "Bearer $token")
            .build()
        try {
            // The response is closed at once and its status is not checked.
            ApiClient.client.newCall(request).execute().close()
        } catch (_: IOException) {
            // Si pulisce comunque lo stato locale.
        }
        // Reached after any response or an `IOException`, so the local token is dropped either
        // way.
        tokenStore.clear()
    }
}
