/*
 * Sends ChatRepository.sendMessage to a local HttpServer and checks the returned ChatSendResult
 * and the text deltas passed to its callback. setUp installs the keystore provider before
 * TokenStore is built, starts the server on a free port, points ApiClient.baseUrl at it and saves
 * a token for the repository to send. The handler answers every path from the status, content type
 * and body fields, so a test can change them between sends.
 */
package it.zenvavex.viso

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import it.zenvavex.viso.data.ChatRepository
import it.zenvavex.viso.data.ChatSendResult
import it.zenvavex.viso.data.SuggestedDocument
import it.zenvavex.viso.data.TokenStore
import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stub.AndroidKeyStoreProvider
import java.net.InetSocketAddress

/** How ChatRepository reads the answer stream: blocks, split payloads, the session id and its errors. */
@RunWith(AndroidJUnit4::class)
class ChatStreamRulesTest {
    private lateinit var server: HttpServer
    /**
     * The handler reads these at each request, so changing them between two send calls changes the
     * second answer.
     */
    private var status = 200
    private var contentType = "text/event-stream"
    private var body = ""
    private val deltas = mutableListOf<String>()
    private lateinit var repository: ChatRepository

    @Before
    fun setUp() {
        // Must come before the TokenStore below is created, since its encrypted storage needs a
        // provider named AndroidKeyStore.
        AndroidKeyStoreProvider.install()
        // Port 0 lets the system choose a free port, which is read back from server.address for
        // baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", contentType)
            // The length given is the byte count of the encoded body, not its character count.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        ApiClient.baseUrl = "http://127.0.0.1:${server.address.port}"
        val tokenStore = TokenStore(ApplicationProvider.getApplicationContext<Context>())
        tokenStore.saveToken("token")
        repository = ChatRepository(tokenStore)
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Every text the callback receives is appended to deltas, which the first test reads after the
     * send.
     */
    private fun send(): ChatSendResult = runBlocking { repository.sendMessage("domanda", null) { deltas += it } }

    @Test
    fun split_payloads_and_the_session_event_make_up_the_result() {
        // The delta payload is split over two data lines that must be joined into one JSON object.
        // The block with no event line adds no delta, so deltas ends as just "Ciao ". The result
        // takes session id 7 from the session event and the rest from done.
        body = "event: session\ndata: {\"session_id\": 7}\n\n" +
            "event: delta\ndata: {\"text\":\ndata: \"Ciao \"}\n\n" +
            "data: {\"text\":\"senza evento\"}\n\n" +
            "event: done\ndata: {\"answer\":\"Ciao mondo\",\"fonte\":null,\"message_id\":3," +
            "\"documenti_suggeriti\":[{\"id\":2,\"titolo\":\"Ferie\"}]}\n\n"
        assertEquals(
            ChatSendResult.Success("Ciao mondo", null, 3, 7, listOf(SuggestedDocument(2, "Ferie"))),
            send(),
        )
        assertEquals(listOf("Ciao "), deltas)
    }

    @Test
    fun an_error_event_an_error_status_and_a_cut_stream_each_give_their_error() {
        body = "event: error\ndata: {\"error\":\"Sessione inesistente.\"}\n\n"
        assertEquals(ChatSendResult.Error("Sessione inesistente."), send())

        // A 500 with a JSON body still gives its error text, read outside the event stream.
        status = 500
        contentType = "application/json"
        body = "{\"error\":\"Guasto.\"}"
        assertEquals(ChatSendResult.Error("Guasto."), send())

        status = 200
        contentType = "text/event-stream"
        // A stream that ends after a delta without a done event gives the interruption error.
        body = "event: delta\ndata: {\"text\":\"a\"}\n\n"
        assertEquals(ChatSendResult.Error("Connessione interrotta prima della fine della risposta."), send())
    }
}
