/*
 * Drives sign-in through the real UI against ApiStub. Each test launches MainActivity, signed out
 * unless it needs a saved token, types into fields found by their label, clicks by visible text
 * and waits for text to appear. Besides the screen, the tests check effects outside it: the token
 * in TokenStore, a raw HTTP call that must now get 401, and the Intent that Robolectric records as
 * started. The update tests set the latest version on the server before launch, so the check at
 * start already sees it.
 */
package it.zenvavex.viso

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import it.zenvavex.viso.data.TokenStore
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.ApiStub

/** Sign-in with password and OTP, staying signed in, logout, the update check at start. */
class AuthJobsTest : AppTestBase() {
    /**
     * This is the application context, the same one AppTestBase passes to TokenStore when it signs
     * in.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * This is the common first step: after it, the server has issued an OTP that api.lastOtp()
     * returns.
     */
    private fun signInUpToOtp() {
        launch(signedIn = false)
        type("E-mail", ApiStub.DEMO_EMAIL)
        type("Password", ApiStub.DEMO_PASSWORD)
        click("Accedi")
        waitForText("Verifica OTP")
    }

    @Test
    fun login_asks_for_the_otp() {
        signInUpToOtp()
        node("Codice OTP").assertExists()
    }

    @Test
    fun wrong_password_or_empty_fields_stay_on_login_with_an_error() {
        launch(signedIn = false)
        // Both fields are empty at first, so this checks the message shown before any request. The
        // wrong password then checks the server's rejection, and the login heading proves the app
        // did not navigate away.
        click("Accedi")
        waitForText("Inserisci email e password.")
        type("E-mail", ApiStub.DEMO_EMAIL)
        type("Password", "sbagliata")
        click("Accedi")
        waitForText("Credenziali non valide.")
        node("Accedi a ViSo").assertExists()
    }

    @Test
    fun right_code_saves_the_token_and_opens_chat() {
        signInUpToOtp()
        type("Codice OTP", api.lastOtp())
        click("Verifica")
        waitForText("Scrivi una domanda")
        assertNotNull(TokenStore(context).getToken())
        node("Verifica OTP").assertDoesNotExist()
    }

    @Test
    fun wrong_code_shows_the_server_error_and_back_returns_to_login() {
        signInUpToOtp()
        // This picks a code that always differs from the real one: if the real code is "000000" it
        // uses "111111", otherwise it uses "000000".
        val wrong = if (api.lastOtp() == "000000") "111111" else "000000"
        type("Codice OTP", wrong)
        click("Verifica")
        waitForText("Codice OTP non valido.")
        // A rejected code must leave no token saved.
        assertNull(TokenStore(context).getToken())
        click("Indietro")
        waitForText("Accedi a ViSo")
        node("Codice OTP non valido.").assertDoesNotExist()
    }

    @Test
    fun saved_token_opens_on_chat() {
        // launch() defaults to signedIn = true, so a token is saved before the activity starts and
        // chat must be the first screen.
        launch()
        waitForText("Scrivi una domanda")
        node("Accedi a ViSo").assertDoesNotExist()
    }

    @Test
    fun logout_revokes_clears_and_returns_to_login() {
        launch()
        val token = TokenStore(context).getToken()!!
        menu("Esci")
        waitForText("Accedi a ViSo")
        assertNull(TokenStore(context).getToken())
        // The token saved before logout is posted straight to a protected endpoint. A 401 shows
        // the server revoked it, not only that the app forgot it.
        val request = Request.Builder().url(api.baseUrl() + "/api/dashboard/promemoria")
            .post(FormBody.Builder().add("api_token", token).build()).build()
        assertEquals(401, OkHttpClient().newCall(request).execute().use { it.code })
    }

    @Test
    fun newer_build_shows_the_dialog_and_scarica_opens_the_download() {
        api.setLatestVersion(13, "2.2", "http://127.0.0.1/viso-2.2.apk")
        launch(signedIn = false)
        waitForText("È disponibile la versione 2.2 (build 13)", substring = true)
        click("Scarica")
        waitForNoText("Aggiornamento disponibile")
        // Robolectric records started activities instead of running them, so this returns the
        // Intent that Scarica fired.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/viso-2.2.apk", intent.dataString)
    }

    @Test
    fun chiudi_closes_the_dialog_without_opening_anything() {
        api.setLatestVersion(13, "2.2", "http://127.0.0.1/viso-2.2.apk")
        launch(signedIn = false)
        click("Chiudi")
        waitForNoText("Aggiornamento disponibile")
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity)
    }

    @Test
    fun the_installed_build_reported_as_latest_shows_no_dialog() {
        // The installed versionCode is set to 13, the same as the server's latest, so no newer
        // build exists.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 13
        api.setLatestVersion(13, "2.2", "http://127.0.0.1/viso-2.2.apk")
        launch(signedIn = false)
        waitForText("Accedi a ViSo")
        // An absence cannot be waited for, so the test sleeps and then idles to give the check at
        // start time to finish before it asserts.
        Thread.sleep(1_000)
        compose.waitForIdle()
        node("Aggiornamento disponibile").assertDoesNotExist()
    }
}
