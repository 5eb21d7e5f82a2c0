/*
 * Exercises the chat screen end to end. Each test launches a signed-in MainActivity against
 * ApiStub, acts through visible text, and checks both the screen and the server's list of
 * sessions, read through the app's own ChatRepository. The per-session message count (messaggi)
 * shows where a question went: one question with its answer counts 2. Failures come from stopping
 * the server mid-test. The race between an answer and a new conversation comes from
 * FirstAnswerHeld, a local proxy that holds the first chat reply until the test releases it.
 */
package it.zenvavex.viso

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import it.zenvavex.viso.data.ChatRepository
import it.zenvavex.viso.data.ChatSessionSummary
import it.zenvavex.viso.data.TokenStore
import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Asking, regenerating, rating, drafting, history, new conversation and attachments.
 */
class ChatJobsTest : AppTestBase() {
    /**
     * The getter builds a fresh repository on each use, over the token that launch() saved, so
     * server calls act as the signed-in user.
     */
    private val repo get() = ChatRepository(TokenStore(ApplicationProvider.getApplicationContext<Context>()))
    /**
     * Blocks the test thread until the server's session list arrives.
     */
    private fun sessions(): List<ChatSessionSummary> = runBlocking { repo.listSessions() }

    private val ferie = "Quante settimane di ferie retribuite spettano?"
    private val malattia = "Malattia e periodo di comporto"

    private fun ask(question: String) {
        type("Scrivi una domanda", question)
        // The click-action filter skips any node that shows "Invia" but cannot be clicked.
        compose.onNode(hasText("Invia") and hasClickAction()).performClick()
    }

    /**
     * Counts the nodes showing the text right now; used to see when a title appears a second time.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    /**
     * Polls the server until the messages summed over all sessions reach total: for example, two
     * questions in one session give 4.
     */
    private fun waitForMessagesOnServer(total: Int) =
        compose.waitUntil(10_000) { sessions().sumOf { it.messaggi } == total }

    private fun askFerie() {
        ask(ferie)
        waitForText("Fonte: Ferie annuali retribuite")
    }

    @Test
    fun answer_shows_source_and_suggestions_and_next_question_stays_in_its_session() {
        launch()
        askFerie()
        node("Secondo il documento «Ferie annuali retribuite»:", substring = true).assertExists()
        node("Documenti suggeriti").assertExists()
        node("Permessi retribuiti legge 104").assertExists()
        ask("E per la malattia quanto dura il comporto?")
        waitForMessagesOnServer(4)
        // A single session with 4 messages means the follow-up joined the first conversation
        // instead of opening a new one.
        assertEquals(listOf(4), sessions().map { it.messaggi })
    }

    @Test
    fun blank_input_sends_nothing() {
        launch()
        ask("   ")
        // There is no text to wait for, so the test sleeps and idles. Then it checks that no
        // session was created and that no empty-question message was shown.
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(sessions().isEmpty())
        node("La domanda non può essere vuota.").assertDoesNotExist()
    }

    @Test
    fun failed_send_shows_the_error_and_keeps_the_question() {
        launch()
        waitForText("Scrivi una domanda")
        // The server stops after chat is visible, so the send fails while connecting. The question
        // must stay in the field, and no "…" placeholder may remain.
        api.stop()
        ask(ferie)
        waitForText("Connessione non riuscita", substring = true)
        node(ferie).assertExists()
        node("…").assertDoesNotExist()
    }

    @Test
    fun regenerate_replaces_the_same_answer() {
        launch()
        askFerie()
        click("Rigenera")
        waitForText("In base a «Ferie annuali retribuite», ecco il quadro:", substring = true)
        node("Secondo il documento", substring = true).assertDoesNotExist()
        // A count of 2 proves the new answer replaced the old one rather than being added after
        // it.
        assertEquals(listOf(2), sessions().map { it.messaggi })
    }

    @Test
    fun failed_regenerate_brings_the_old_answer_back() {
        launch()
        askFerie()
        // With the server down, regenerating fails, and both the old answer and its Rigenera
        // button must come back.
        api.stop()
        click("Rigenera")
        waitForText("Connessione non riuscita", substring = true)
        node("Secondo il documento «Ferie annuali retribuite»:", substring = true).assertExists()
        node("Rigenera").assertExists()
    }

    @Test
    fun rate_then_remove_the_rating() {
        launch()
        askFerie()
        click("👍")
        waitForText("Valutazione: positiva")
        click("Rimuovi valutazione")
        waitForNoText("Valutazione: positiva")
        node("Rimuovi valutazione").assertDoesNotExist()
    }

    @Test
    fun rating_comment_needs_text_and_closes_once_sent() {
        launch()
        askFerie()
        click("Commenta")
        waitForText("Commento alla risposta")
        // Two nodes show "Invia". Index 1 is taken as the comment dialog's button. The first
        // click, with an empty comment, must leave the dialog open.
        val send = compose.onAllNodesWithText("Invia")
        send[1].performClick()
        compose.waitForIdle()
        node("Commento alla risposta").assertExists()
        type("Commento", "Risposta chiara")
        send[1].performClick()
        waitForNoText("Commento alla risposta")
    }

    @Test
    fun tone_and_ccnl_reach_send_and_regenerate() {
        launch()
        // Opens drafting mode, picks the "formale" tone and a CCNL. Both the first answer and the
        // regenerated one must reflect these choices.
        click("▼ Modalità redazione documento")
        click("formale")
        type("Riferimento CCNL", "Commercio")
        ask(ferie)
        waitForText("Si raccomanda di verificare quanto stabilito dal CCNL Commercio", substring = true)
        node("Gentile collega", substring = true).assertExists()
        click("Rigenera")
        waitForText("Con riferimento al quesito posto", substring = true)
        node("CCNL Commercio", substring = true).assertExists()
    }

    /**
     * Seeds through the repository, not the UI, with null as the second argument. The later
     * assertions show the two questions land in two separate sessions.
     */
    private fun seedTwoSessions() = runBlocking {
        repo.sendMessage(ferie, null) {}
        repo.sendMessage(malattia, null) {}
    }

    @Test
    fun history_lists_searches_and_opens_a_conversation() {
        launch()
        seedTwoSessions()
        menu("Conversazioni")
        waitForText("Quante settimane di ferie retribuite spettano?")
        type("Cerca", "malattia")
        waitForNoText(ferie)
        click(malattia)
        waitForText("Fonte: Malattia e periodo di comporto")
        node("Conversazioni").assertDoesNotExist()
        // the opened conversation is the current one: a follow-up goes into it
        ask("E le fasce di reperibilità?")
        waitForMessagesOnServer(6)
        // Sorting by id, highest first, shows that the higher-id session got the follow-up (4)
        // while the other kept 2.
        assertEquals(listOf(4, 2), sessions().sortedByDescending { it.id }.map { it.messaggi })
    }

    @Test
    fun history_renames_deletes_one_and_deletes_all() {
        launch()
        seedTwoSessions()
        menu("Conversazioni")
        waitForText("2 messaggi")
        // Index 0 acts on the first row. Because only the ferie title survives afterwards, the
        // renamed and deleted row is the malattia conversation.
        compose.onAllNodesWithText("Rinomina")[0].performClick()
        node("Nuovo titolo").performTextReplacement("Comporto Rossi")
        click("Salva")
        waitForNoText("Nuovo titolo")
        waitForText("Comporto Rossi")
        compose.onAllNodesWithText("Elimina")[0].performClick()
        click("Conferma")
        waitForNoText("Comporto Rossi")
        assertEquals(listOf(ferie), sessions().map { it.titolo })
        click("Elimina tutta la cronologia")
        click("Conferma")
        // Deleting everything empties the server first; then the history screen closes.
        compose.waitUntil(10_000) { sessions().isEmpty() }
        waitForNoText("Conversazioni")
    }

    @Test
    fun deleting_the_open_conversation_clears_the_chat() {
        launch()
        askFerie()
        menu("Conversazioni")
        // The only conversation is the open one, so deleting it must also empty the chat.
        click("Elimina")
        click("Conferma")
        waitForNoText("Fonte: Ferie annuali retribuite")
        node(ferie).assertDoesNotExist()
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun new_conversation_clears_and_starts_a_new_session() {
        launch()
        askFerie()
        menu("Nuova conversazione")
        waitForNoText(ferie)
        ask(malattia)
        waitForText("Fonte: Malattia e periodo di comporto")
        // Two sessions of 2 each: the new conversation did not reuse the first one.
        assertEquals(listOf(2, 2), sessions().map { it.messaggi })
    }

    /** Passes every request on to the stand-in; the answer to the first question waits for [release]. */
    private class FirstAnswerHeld(target: String) : AutoCloseable {
        /**
         * asked opens when the first send has been answered by the server; release lets that reply
         * go on; delivered opens once the reply is written to the app.
         */
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val delivered = CountDownLatch(1)
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val baseUrl get() = "http://127.0.0.1:${server.address.port}"

        init {
            server.executor = Executors.newCachedThreadPool()
            // Forwards each request to target with the same method, path, body, Content-Type and
            // Authorization; a GET is sent without a body.
            server.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                val type = ex.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
                val request = Request.Builder().url(target + ex.requestURI)
                    .method(ex.requestMethod, if (ex.requestMethod == "GET") null else body.toRequestBody(type))
                ex.requestHeaders.getFirst("Authorization")?.let { request.header("Authorization", it) }
                OkHttpClient().newCall(request.build()).execute().use { response ->
                    val held = ex.requestURI.path == "/api/chat/send" && asked.count == 1L
                    // The server has already handled the request by this point, so the first
                    // exchange is stored on the server before the app gets the reply.
                    if (held) asked.countDown().also { release.await() }
                    val bytes = response.body!!.bytes()
                    response.header("Content-Type")?.let { ex.responseHeaders.add("Content-Type", it) }
                    // Under HttpServer, a length of -1 means no response body, which matches an
                    // empty body.
                    ex.sendResponseHeaders(response.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                    if (held) delivered.countDown()
                }
            }
            server.start()
        }

        /**
         * Releasing first keeps a handler thread from being left blocked on the latch; then the
         * server stops at once.
         */
        override fun close() {
            release.countDown()
            server.stop(0)
        }
    }

    @Test
    fun an_answer_ending_after_new_conversation_keeps_its_session_to_itself() {
        FirstAnswerHeld(api.baseUrl()).use { proxy ->
            ApiClient.baseUrl = proxy.baseUrl
            launch()
            ask(ferie)
            // The first answer is now held. The test starts a new conversation, then releases the
            // answer, and after delivery the next question must open its own session and the late
            // ferie answer must not appear.
            assertTrue(proxy.asked.await(10, TimeUnit.SECONDS))
            menu("Nuova conversazione")
            waitForNoText(ferie)
            proxy.release.countDown()
            assertTrue(proxy.delivered.await(10, TimeUnit.SECONDS))
            Thread.sleep(500)
            compose.waitForIdle()
            ask(malattia)
            waitForText("Fonte: Malattia e periodo di comporto")
            node("Fonte: Ferie annuali retribuite").assertDoesNotExist()
            assertEquals(listOf(2, 2), sessions().map { it.messaggi })
        }
    }

    @Test
    fun picked_file_is_attached_to_the_next_question_and_can_be_removed() {
        val scenario = launch()
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "busta.pdf")
        // A minimal PDF is written to the cache, and its file URI is returned as the picked
        // document.
        file.writeBytes("%PDF-1.4\n%%EOF\n".toByteArray())
        click("Documento")
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitForText("documento")
        // the session made for the attachment is the one the first question goes to
        ask(ferie)
        waitForText("Allegati considerati: documento.", substring = true)
        // One session with 2 messages shows that the session opened for the attachment received
        // the first question.
        assertEquals(listOf(2), sessions().map { it.messaggi })
        // ✕ removes the attachment, so its chip disappears.
        click("✕")
        waitForNoText("documento")
    }

    @Test
    fun suggested_document_vertenza_and_protocollo_reach_the_answer() {
        launch()
        askFerie()
        click("Permessi retribuiti legge 104")
        // After a click, the suggested document's title shows twice, once as the suggestion and
        // once as the attachment.
        compose.waitUntil(10_000) { count("Permessi retribuiti legge 104") == 2 }
        // The click-action filter picks the Vertenza and Protocollo buttons instead of any plain
        // text with those words. Picking a vertenza or a protocollo adds its files as attachments.
        compose.onNode(hasText("Vertenza") and hasClickAction()).performClick()
        click("Luca Ferri")
        waitForText("Prospetto ore straordinarie.xlsx")
        compose.onNode(hasText("Protocollo") and hasClickAction()).performClick()
        click("Richiesta di conciliazione monocratica")
        waitForText("Richiesta conciliazione.txt")
        ask("E gli straordinari?")
        // The answer lists every attachment gathered so far, and a single session holds the whole
        // exchange.
        waitForText(
            "Allegati considerati: Permessi retribuiti legge 104, Buste paga gennaio-agosto 2024.pdf, " +
                "Prospetto ore straordinarie.xlsx, Richiesta conciliazione.txt.",
            substring = true,
        )
        assertEquals(1, sessions().size)
    }
}
