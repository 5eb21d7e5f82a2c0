/*
 * Drives the Protocollo screen and identifies rows by the seeded entries' oggetto. waitRows polls
 * until exactly the given ids show, scrolling the lazy list to each one. openRow opens the list
 * and then one entry's detail, and server reads an entry back through ProtocolloRepository to
 * check what the UI changed. The download test watches Robolectric's started-activity queue for
 * the view intent and inspects the cached file.
 */
package it.zenvavex.viso

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.zenvavex.viso.data.ProtocolloRepository
import it.zenvavex.viso.data.TokenStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Protocollo list and its filters, detail with download, linking a fascicolo. */
class ProtocolloJobsTest : AppTestBase() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The seeded entries' oggetto, by id. */
    private val oggetti = mapOf(
        1 to "Lettera di licenziamento Paolo Greco",
        2 to "Diffida per mancato pagamento degli straordinari",
        3 to "Esito domanda permessi legge 104 Sara Romano",
        4 to "Contestazione disciplinare Anna Conti",
        5 to "Giustificazioni alla contestazione disciplinare",
        6 to "Richiesta di conciliazione monocratica",
    )

    private fun open() {
        launch()
        menu("Protocollo")
        // All six rows must show before any test acts on the list.
        waitRows(1, 2, 3, 4, 5, 6)
    }

    private fun shows(text: String) =
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess

    /** Waits until the list shows exactly the entries with these ids. */
    private fun waitRows(vararg ids: Int) = compose.waitUntil(10_000) {
        // Each entry is checked both ways, so an extra row keeps the wait going as well as a
        // missing one.
        oggetti.all { (id, oggetto) -> shows(oggetto) == (id in ids) }
    }

    private fun openRow(id: Int) {
        open()
        // Scrolls the row into the list so the click can find it. The returned result is not
        // needed.
        shows(oggetti.getValue(id))
        click(oggetti.getValue(id))
        waitForText("Fascicolo collegato")
    }

    private fun cerca(text: String) {
        // The field and its button both read Cerca. The button is the clickable node without a
        // set-text action.
        compose.onNode(hasText("Cerca") and hasSetTextAction()).performTextInput(text)
        compose.onNode(hasText("Cerca") and hasClickAction() and !hasSetTextAction()).performClick()
    }

    /**
     * The !! makes the test fail if the entry cannot be read.
     */
    private fun server(id: Int) = runBlocking { ProtocolloRepository(TokenStore(context)).show(id) }!!

    @Test
    fun anno_direzione_and_search_narrow_the_rows() {
        open()
        // The row label pairs direction, number/year and date.
        node("E 1/2025 — 27/01/2025").assertExists()
        click("2025")
        // 2025 keeps ids 4 to 6, Uscita narrows them to 5 and 6, and the search leaves 6. No
        // oggetto holds "ispettorato", so it matches some other field.
        waitRows(4, 5, 6)
        click("Uscita")
        waitRows(5, 6)
        cerca("ispettorato")
        waitRows(6)
    }

    @Test
    fun search_applies_on_cerca_reads_notes_and_filters_reset() {
        open()
        compose.onNode(hasText("Cerca") and hasSetTextAction()).performTextInput("raccomandata")
        // Typing alone filters nothing. The pause gives a filter time to show before checking that
        // all six remain.
        Thread.sleep(500)
        waitRows(1, 2, 3, 4, 5, 6)
        // Typing nothing more and pressing the button applies "raccomandata", which only entry 5
        // matches through its note.
        cerca("")
        waitRows(5)
        click("2024")
        // The search stays when the year changes, and no 2024 entry matches it.
        waitForText("Nessuna voce di protocollo.")
        click("Tutti gli anni")
        waitRows(5)
    }

    @Test
    fun download_saves_the_file_in_the_cache_and_opens_it() {
        openRow(4)
        waitForText("Mittente/Destinatario: Supermercati Sole S.p.A.")
        click("Scarica allegato", substring = true)
        val app = shadowOf(context as Application)
        var intent: Intent? = null
        // The condition reads no node, so it idles the main looper itself.
        compose.waitUntil(10_000) { compose.waitForIdle(); intent = intent ?: app.nextStartedActivity; intent != null }
        val file = File(context.cacheDir, "protocollo/Contestazione Conti.pdf")
        assertTrue(file.exists())
        // The cached file must start with the PDF header bytes.
        assertEquals("%PDF", String(file.readBytes().copyOf(4)))
        with(intent!!) {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("content", data!!.scheme)
            // The URI goes through the app's FileProvider, with a read grant so the viewing app
            // can open it.
            assertEquals("it.zenvavex.viso.fileprovider", data!!.authority)
            assertEquals("Contestazione Conti.pdf", data!!.lastPathSegment)
            assertEquals("application/pdf", type)
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun entry_without_file_offers_no_download() {
        openRow(5)
        waitForText("Note: Inviata con raccomandata A/R.")
        node("Scarica allegato", substring = true).assertDoesNotExist()
    }

    @Test
    fun link_a_fascicolo_then_unlink_it() {
        openRow(5)
        node("Apri scheda vertenza →").assertDoesNotExist()
        // Nessuno is the picker's current value; choosing #2 links vertenza 2.
        click("Nessuno")
        click("Anna Conti — #2")
        waitForText("Anna Conti — Contestazione disciplinare per ritardi")
        waitForText("Apri scheda vertenza →")
        assertEquals(2, server(5).vertenzaId)
        click("Anna Conti — Contestazione disciplinare per ritardi")
        click("Nessuno")
        waitForNoText("Apri scheda vertenza →")
        waitForText("Nessuno")
        assertNull(server(5).vertenzaId)
    }

    @Test
    fun apri_scheda_vertenza_opens_the_linked_vertenza() {
        openRow(4)
        click("Apri scheda vertenza →")
        waitForText("Dipendente: Anna Conti")
    }
}
