/*
 * Drives the Promemoria screen through AppTestBase's compose rule and checks each outcome twice.
 * On screen, shows scrolls the lazy list to a node. On the server, the test lists promemoria
 * through DashboardRepository. The helpers build on one another: open launches and navigates,
 * waitShown polls shows, and onCard and inCard find text inside the card of a given date.
 * pickDate, titolo and salva fill and submit the form. Reminders the tests expect to find already
 * are dated from today, while those they create are fixed in 2030.
 */
package it.zenvavex.viso

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import it.zenvavex.viso.data.DashboardRepository
import it.zenvavex.viso.data.TipoRicorrenza
import it.zenvavex.viso.data.TokenStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Promemoria list, create (once or recurring), edit, complete, delete; the series scope dialog. */
class PromemoriaJobsTest : AppTestBase() {
    /**
     * Read once per test. The expected existing cards at oggi+5 and oggi+10 are counted from it.
     */
    private val oggi = LocalDate.now()
    /**
     * A getter, so each use builds a new repository from the application context's TokenStore.
     */
    private val repo get() = DashboardRepository(TokenStore(ApplicationProvider.getApplicationContext<Context>()))

    /**
     * Dates as the cards print them, for example 2030-03-15 gives 15/03/2030.
     */
    private fun dmy(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    private fun open(before: () -> Unit = {}) {
        launch()
        before()
        menu("Promemoria")
        // The card at oggi+10 showing is taken as the list having loaded.
        waitShown(dmy(oggi.plusDays(10)))
    }

    /** (due date, serie id) of the open promemoria with this title, as the app's repository reads them. */
    private fun server(titolo: String) = runBlocking { repo.list() }.filter { it.titolo == titolo }.map { it.dataScadenza to it.serieId }

    /** Whether the lazy list holds a node with this text, scrolling to it. */
    private fun shows(text: String) = runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess

    /**
     * Polls shows for up to ten seconds until it answers shown. With shown = false it waits for
     * the text to leave the list.
     */
    private fun waitShown(text: String, shown: Boolean = true) = compose.waitUntil(10_000) { shows(text) == shown }

    /** Text within the card of the given date (not the form, whose parent is the list itself). */
    private fun inCard(date: LocalDate, text: String) =
        compose.onNode(hasText(text) and hasParent(hasAnyChild(hasText(dmy(date))) and !hasScrollToIndexAction()))

    /**
     * Waiting first scrolls the card into the list, so the matcher in inCard can find its action.
     */
    private fun onCard(date: LocalDate, action: String) {
        waitShown(dmy(date))
        inCard(date, action).performClick()
    }

    /** DateField: opens its DatePickerDialog, types the date in text-input mode, confirms. */
    private fun pickDate(button: String, date: LocalDate) {
        waitShown(button)
        compose.onNode(hasText(button) and hasClickAction()).performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // Text input avoids paging the calendar to a far month. The typed form is MMddyyyy, so 15
        // March 2030 goes in as 03152030.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            .performTextReplacement(date.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        click("Conferma")
        // The dialog's Conferma disappearing means the picker closed before the next step runs.
        waitForNoText("Conferma")
    }

    private fun titolo(text: String) {
        waitShown("Titolo")
        // Replacement drops what the field held, so on an edit the old title goes entirely.
        compose.onNode(hasText("Titolo") and hasSetTextAction()).performTextReplacement(text)
    }

    /** Saves; ok waits for the form to clear, as it does on success. */
    private fun salva(ok: Boolean = true) {
        waitShown("Salva")
        click("Salva")
        // While a date is picked, the field shows that date instead of its label. The label
        // showing again means the form was reset.
        if (ok) waitShown("Data di scadenza")
    }

    @Test
    fun list_shows_open_reminders_with_italian_dates_and_the_series_mark() {
        open()
        // The once-only reminder at oggi+5 shows its title and notes but no series mark.
        inCard(oggi.plusDays(5), "Udienza di conciliazione Ferri").assertExists()
        inCard(oggi.plusDays(5), "Portare buste paga e copia della diffida.").assertExists()
        inCard(oggi.plusDays(5), "🔁 serie").assertDoesNotExist()
        // The series starting at oggi+10 recurs monthly, and both occurrences carry the 🔁 serie
        // mark.
        for (d in listOf(oggi.plusDays(10), oggi.plusDays(10).plusMonths(1))) {
            waitShown(dmy(d))
            inCard(d, "Versamento quote associative").assertExists()
            inCard(d, "🔁 serie").assertExists()
        }
        assertFalse(shows("Riunione direttivo provinciale"))
    }

    @Test
    fun once_creates_one_reminder_and_a_blank_title_sends_nothing() {
        open()
        val d = LocalDate.of(2030, 3, 15)
        pickDate("Data di scadenza", d)
        // With the title blank the form is not reset, so the no-wait form of salva is used.
        salva(ok = false)
        // Gives any request time to return its error before the check that none appeared.
        Thread.sleep(500)
        // The server would answer "Titolo e data sono obbligatori.": nothing went out.
        assertFalse(shows("Titolo e data sono obbligatori."))
        titolo("Rinnovo tessera")
        salva()
        waitShown(dmy(d))
        inCard(d, "Rinnovo tessera").assertExists()
        inCard(d, "🔁 serie").assertDoesNotExist()
        // A once-only reminder has a null serie id.
        assertEquals(listOf("2030-03-15" to null), server("Rinnovo tessera"))
    }

    @Test
    fun monthly_without_end_date_makes_twelve_occurrences_on_the_same_day() {
        open()
        val start = LocalDate.of(2030, 1, 31)
        titolo("Affitto sede")
        pickDate("Data di scadenza", start)
        click("Mensile")
        salva()
        // Each date is counted from the start, not from the previous one. So 31/01/2030 gives
        // 28/02/2030 and then 31/03/2030, and the server must hold the same twelve.
        val attese = (0L until 12).map { start.plusMonths(it) }
        attese.forEach { d -> waitShown(dmy(d)); inCard(d, "Affitto sede").assertExists() }
        val creati = server("Affitto sede")
        assertEquals(attese.map { it.toString() }, creati.map { it.first })
        // All twelve share one serie id. The !! fails the test if any of them has none.
        assertEquals(1, creati.map { it.second!! }.distinct().size)
    }

    @Test
    fun every_n_days_until_a_date_stops_at_the_end_date() {
        open()
        titolo("Controllo PEC")
        pickDate("Data di scadenza", LocalDate.of(2030, 5, 3))
        click("Ogni N giorni")
        type("Intervallo giorni", "10")
        pickDate("Ripeti fino al", LocalDate.of(2030, 6, 1))
        salva()
        // From 03/05 in 10-day steps come 13/05 and 23/05. The next, 02/06, falls after the 01/06
        // end, so there are three.
        listOf("03/05/2030", "13/05/2030", "23/05/2030").forEach { waitShown(it) }
        assertFalse(shows("02/06/2030"))
        assertEquals(listOf("2030-05-03", "2030-05-13", "2030-05-23"), server("Controllo PEC").map { it.first })
    }

    @Test
    fun a_server_error_shows_its_message_and_keeps_the_form() {
        open()
        titolo("Controllo PEC")
        pickDate("Data di scadenza", LocalDate.of(2030, 5, 3))
        click("Mensile")
        // The end date of 01/04 falls before the 03/05 due date, which the server rejects.
        pickDate("Ripeti fino al", LocalDate.of(2030, 4, 1))
        salva(ok = false)
        waitShown("La data di fine ripetizione non può precedere la scadenza.")
        // The picked date still shows, so the form kept its input after the error.
        waitShown("03/05/2030")
        assertEquals(emptyList<Any>(), server("Controllo PEC"))
    }

    @Test
    fun edit_a_single_reminder_saves_without_asking_the_scope() {
        open()
        val nuova = oggi.plusDays(7)
        onCard(oggi.plusDays(5), "Modifica")
        titolo("Udienza rinviata")
        pickDate(dmy(oggi.plusDays(5)), nuova)
        salva()
        // Applica a… is the scope dialog. A single reminder saves without it.
        node("Applica a…").assertDoesNotExist()
        waitShown(dmy(nuova))
        inCard(nuova, "Udienza rinviata").assertExists()
        inCard(nuova, "Portare buste paga e copia della diffida.").assertExists()
        assertEquals(listOf(nuova.toString() to null), server("Udienza rinviata"))
        // Nothing keeps the old title, so the reminder was changed in place rather than a new one
        // added.
        assertEquals(emptyList<Any>(), server("Udienza di conciliazione Ferri"))
    }

    @Test
    fun series_edit_changes_only_this_one_or_this_and_the_later_ones() {
        open()
        val d1 = oggi.plusDays(10)
        val d2 = d1.plusMonths(1)
        onCard(d1, "Modifica")
        titolo("Quote 2027")
        // The form is not reset here because the scope dialog opens first.
        salva(ok = false)
        click("Solo questo")
        // Waits for both the date card and the new title within it.
        compose.waitUntil(10_000) { shows(dmy(d1)) && runCatching { inCard(d1, "Quote 2027").assertExists() }.isSuccess }
        waitShown(dmy(d2))
        // Solo questo left the next month's occurrence with its old title.
        inCard(d2, "Versamento quote associative").assertExists()

        // Two days later, this and the later ones: the next one moves too and takes the title.
        onCard(d1, "Modifica")
        pickDate(dmy(d1), d1.plusDays(2))
        salva(ok = false)
        click("Questo e futuri")
        waitShown(dmy(d2.plusDays(2)))
        inCard(d2.plusDays(2), "Quote 2027").assertExists()
        // Both d1 and d2 moved two days and took the new title.
        assertEquals(listOf(d1.plusDays(2), d2.plusDays(2)).map { it.toString() }, server("Quote 2027").map { it.first })
    }

    @Test
    fun complete_removes_the_reminder_from_the_list() {
        open()
        onCard(oggi.plusDays(5), "Completa")
        waitShown("Udienza di conciliazione Ferri", shown = false)
        assertEquals(emptyList<Any>(), server("Udienza di conciliazione Ferri"))
    }

    @Test
    fun delete_a_single_reminder_at_once() {
        open()
        onCard(oggi.plusDays(5), "Elimina")
        node("Applica a…").assertDoesNotExist()
        waitShown("Udienza di conciliazione Ferri", shown = false)
        assertEquals(emptyList<Any>(), server("Udienza di conciliazione Ferri"))
    }

    @Test
    fun series_delete_follows_the_scope_and_annulla_keeps_all() {
        val rata = LocalDate.of(2030, 1, 10)
        // Before the list loads, this creates a monthly series on 10/01, 10/02 and 10/03/2030.
        open { runBlocking { repo.create("Rata mutuo sede", "$rata", null, TipoRicorrenza.MENSILE, null, "2030-03-10") } }
        val d1 = oggi.plusDays(10)
        onCard(d1, "Elimina")
        // Annulla closes the scope dialog and deletes nothing, so the same card can be deleted
        // next.
        click("Annulla")
        waitForNoText("Applica a…")
        onCard(d1, "Elimina")
        click("Solo questo")
        waitShown(dmy(d1), shown = false)
        // Only the d1 occurrence went, and the next month's one remains.
        assertEquals(listOf(d1.plusMonths(1).toString()), server("Versamento quote associative").map { it.first })

        onCard(rata.plusMonths(1), "Elimina")
        click("Questo e futuri")
        // Deleting from 10/02 onward removes February and March, leaving only 10/01.
        waitShown(dmy(rata.plusMonths(2)), shown = false)
        assertFalse(shows(dmy(rata.plusMonths(1))))
        assertEquals(listOf("$rata"), server("Rata mutuo sede").map { it.first })
    }
}
