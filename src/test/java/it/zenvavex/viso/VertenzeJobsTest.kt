/*
 * Drives the Fascicoli screens: the list, the detail with its aggiornamenti, and faldoni. Each
 * change is checked on screen and through VertenzeRepository or FaldoniRepository, called
 * synchronously via server. openList launches, runs an optional setup against the server before
 * the list loads, and waits for a known name. openVertenza and openFaldoni go on from there.
 * Checks that nothing was sent use settle, a fixed pause then idle, because no event marks that
 * nothing happened.
 */
package it.zenvavex.viso

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.zenvavex.viso.data.FaldoniRepository
import it.zenvavex.viso.data.TokenStore
import it.zenvavex.viso.data.VertenzeRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Fascicoli (vertenze) with their aggiornamenti, and faldoni. */
class VertenzeJobsTest : AppTestBase() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private fun vertenze() = VertenzeRepository(TokenStore(context))
    private fun faldoni() = FaldoniRepository(TokenStore(context))
    /**
     * Runs one suspending repository call on the test thread and blocks until it returns.
     */
    private fun <T> server(block: suspend () -> T): T = runBlocking { block() }

    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun waitServer(cond: () -> Boolean) = compose.waitUntil(10_000) { cond() }

    /** Lets background requests finish and the screen settle, for checks that nothing happened. */
    private fun settle() {
        Thread.sleep(800)
        compose.waitForIdle()
    }

    /** [setup] runs once signed in, before the list opens. */
    private fun openList(setup: () -> Unit = {}) {
        launch()
        setup()
        menu("Fascicoli")
        // Luca Ferri is listed once the first load is done.
        waitForText("Luca Ferri")
    }

    private fun openVertenza(nome: String) {
        openList()
        click(nome)
        waitForText("Dipendente: $nome")
    }

    private fun openFaldoni(setup: () -> Unit = {}) {
        openList(setup)
        click("Faldoni")
        waitForText("📂 Metalmeccanici 2024")
    }

    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** Picks a day in the DateField's picker through its text-input mode; [mmddyyyy] as typed. */
    private fun pickDate(button: String, mmddyyyy: String) {
        click(button)
        // A clickable node inside a dialog means the picker has opened.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The text field exists only after the switch to text mode.
        waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(mmddyyyy)
        // Only the dialog's Conferma is pressed, not a same-named node elsewhere.
        inDialog("Conferma").performClick()
        waitForNoText("Conferma")
    }

    @Test
    fun search_and_stato_filter_narrow_the_list() {
        openList()
        waitForText("Anna Conti")
        // At first only two fascicoli are listed, as the server count of 2 below confirms.
        node("Paolo Greco").assertDoesNotExist()
        node("Sara Romano").assertDoesNotExist()
        // The in corso filter keeps Luca Ferri and drops Anna Conti.
        click("in corso")
        waitForNoText("Anna Conti")
        node("Luca Ferri").assertExists()
        click("Tutti")
        waitForText("Anna Conti")
        // The search keeps only Anna Conti. Adding in corso then leaves nothing, since the only in
        // corso one does not match.
        compose.onNode(hasText("Cerca") and hasSetTextAction()).performTextInput("supermercati")
        compose.onNode(hasText("Cerca") and hasClickAction() and !hasSetTextAction()).performClick()
        waitForNoText("Luca Ferri")
        node("Anna Conti").assertExists()
        click("in corso")
        waitForText("Nessun fascicolo.")
    }

    @Test
    fun create_without_azienda_and_blank_date_sends_nothing() {
        openList()
        click("Nuovo")
        type("Dipendente", "Mario Verdi")
        type("Oggetto", "Differenze retributive")
        click("Crea fascicolo")
        // With no date the dialog stays and no error shows: nothing was sent.
        settle()
        node("Nuovo fascicolo").assertExists()
        node("Dipendente, oggetto e data di apertura sono obbligatori.").assertDoesNotExist()
        assertEquals(2, server { vertenze().list() }.size)
        // Typed as MMddyyyy, so 01152025 is 15/01/2025.
        pickDate("Data apertura", "01152025")
        waitForText("15/01/2025")
        click("Crea fascicolo")
        waitForNoText("Nuovo fascicolo")
        // Both texts in one merged node: the new card's name and its opening date.
        waitFor(hasText("Mario Verdi") and hasText("Aperta il 15/01/2025"))
        val created = server { vertenze().list() }.single { it.dipendenteNome == "Mario Verdi" }
        assertEquals("Differenze retributive", created.oggetto)
        assertEquals("2025-01-15", created.dataApertura)
        assertEquals("aperta", created.stato)
        // No azienda was given, so the server stores none.
        assertNull(created.azienda)
    }

    @Test
    fun detail_shows_the_vertenza_and_its_aggiornamenti_newest_first() {
        openVertenza("Luca Ferri")
        waitForText("Officine Meccaniche Adriatiche S.r.l.")
        node("Mancato pagamento degli straordinari").assertExists()
        node("Caricato da Giulia Rossi").assertExists()
        // The current stato's chip is the selected one.
        compose.onNode(hasText("in corso") and isSelected()).assertExists()
        compose.onNode(hasText("Faldone") and hasText("Metalmeccanici 2024")).assertExists()
        node("Inviata diffida all'azienda per il pagamento delle ore arretrate.").assertExists()
        node("Esito: neutro").assertExists()
        node("A cura di Marco Bianchi").assertExists()
        // A smaller top means higher on screen, so 15/10/2024 comes above 20/09/2024.
        val newer = node("15/10/2024").fetchSemanticsNode().boundsInRoot.top
        val older = node("20/09/2024").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newer < older)
    }

    @Test
    fun changing_stato_saves_it_and_selects_the_chip() {
        openVertenza("Anna Conti")
        click("chiusa positiva")
        waitFor(hasText("chiusa positiva") and isSelected())
        // The chip label with a space is saved as the underscored stato value.
        assertEquals("chiusa_positiva", server { vertenze().show(2) }!!.vertenza.stato)
    }

    @Test
    fun put_in_a_faldone_then_take_it_out() {
        openVertenza("Anna Conti")
        click("Faldone")
        click("Permessi e congedi")
        waitFor(hasText("Faldone") and hasText("Permessi e congedi"))
        // Permessi e congedi is faldone 2.
        assertEquals(2, server { vertenze().show(2) }!!.vertenza.faldoneId)
        click("Faldone")
        click("Nessun faldone")
        waitFor(hasText("Faldone") and hasText("Nessun faldone"))
        assertNull(server { vertenze().show(2) }!!.vertenza.faldoneId)
    }

    @Test
    fun add_an_aggiornamento_then_delete_one() {
        openVertenza("Luca Ferri")
        pickDate("Data", "01152025")
        type("Descrizione", "Accordo raggiunto in sede protetta.")
        click("positivo")
        click("Aggiungi")
        waitForText("Esito: positivo")
        node("15/01/2025").assertExists()
        // single fails unless exactly one aggiornamento has that date.
        val added = server { vertenze().show(1) }!!.aggiornamenti.single { it.data == "2025-01-15" }
        assertEquals("Accordo raggiunto in sede protetta." to "positivo", added.descrizione to added.esito)
        // Newest first: the seeded 15/10/2024 aggiornamento is the second card.
        compose.onAllNodesWithText("Elimina")[1].performScrollTo().performClick()
        // The reload empties the screen for a moment, so wait for the card that stays as well.
        compose.waitUntil(10_000) {
            // The deleted card's text must be gone while the new card is back.
            compose.onAllNodesWithText("Tentativo di conciliazione", substring = true).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Accordo raggiunto in sede protetta.").fetchSemanticsNodes().isNotEmpty()
        }
        node("Inviata diffida all'azienda per il pagamento delle ore arretrate.").assertExists()
        // 15/10/2024 was removed, and the new entry and 20/09/2024 remain, newest first.
        assertEquals(listOf("2025-01-15", "2024-09-20"), server { vertenze().show(1) }!!.aggiornamenti.map { it.data })
    }

    @Test
    fun delete_vertenza_after_confirm_returns_to_the_list_without_it() {
        openVertenza("Anna Conti")
        click("Elimina fascicolo")
        waitForText("Eliminare il fascicolo?")
        // The dialog's Elimina, not the page's Elimina fascicolo.
        inDialog("Elimina").performClick()
        waitForText("Luca Ferri")
        // the list shows what it held until its reload on entering comes back
        waitForNoText("Anna Conti", substring = true)
        node("Faldoni").assertExists()
        // Only fascicolo 1 remains on the server.
        assertEquals(listOf(1), server { vertenze().list() }.map { it.id })
    }

    @Test
    fun faldoni_list_shows_visible_of_total_and_creates_one() {
        openFaldoni()
        // 1 di 2: the faldone holds two fascicoli, and one of them is visible here.
        waitFor(hasText("📂 Metalmeccanici 2024") and hasText("1 di 2 fascicoli visibili a te"))
        waitFor(hasText("📂 Permessi e congedi") and hasText("0 di 1 fascicoli visibili a te"))
        click("Nuovo")
        type("Titolo", "Licenziamenti collettivi")
        click("Crea faldone")
        waitFor(hasText("📂 Licenziamenti collettivi") and hasText("0 fascicoli"))
        node("Nuovo faldone").assertDoesNotExist()
        val created = server { faldoni().list() }.single { it.titolo == "Licenziamenti collettivi" }
        // The description was left empty, and the faldone is created without one.
        assertNull(created.descrizione)
    }

    @Test
    fun faldone_detail_lists_visible_fascicoli_and_opens_one() {
        openFaldoni()
        click("📂 Metalmeccanici 2024")
        waitForText("Luca Ferri")
        node("Paolo Greco").assertDoesNotExist()
        // This faldone offers neither rename nor delete, while Permessi e congedi below does.
        node("Rinomina").assertDoesNotExist()
        node("Elimina faldone").assertDoesNotExist()
        click("Luca Ferri")
        waitForText("Dipendente: Luca Ferri")
    }

    @Test
    fun managed_faldone_renames_and_deletes_keeping_its_fascicoli() {
        // Puts Anna Conti (2) into faldone 2 before the list loads, so it reads 1 di 2.
        openFaldoni { server { vertenze().assignFaldone(2, 2) } }
        waitFor(hasText("📂 Permessi e congedi") and hasText("1 di 2 fascicoli visibili a te"))
        click("📂 Permessi e congedi")
        waitForText("Anna Conti")
        compose.onNode(hasText("Nuovo titolo") and hasSetTextAction()).apply {
            performTextClearance()
            performTextInput("Congedi parentali")
        }
        click("Rinomina")
        // The new title shows as plain text, not only inside the field.
        waitFor(hasText("Congedi parentali") and !hasSetTextAction())
        assertEquals("Congedi parentali", server { faldoni().show(2) }!!.faldone.titolo)
        click("Elimina faldone")
        waitForText("Eliminare il faldone?")
        inDialog("Elimina").performClick()
        waitForText("📂 Metalmeccanici 2024")
        node("📂 Congedi parentali").assertDoesNotExist()
        assertEquals(listOf(1), server { faldoni().list() }.map { it.id })
        val anna = server { vertenze().show(2) }!!.vertenza
        // Deleting the faldone left the fascicolo in place, now with no faldone.
        assertNull(anna.faldoneId)
    }

    @Test
    fun blank_required_fields_send_nothing() {
        openFaldoni()
        click("Nuovo")
        type("Titolo", "   ")
        // A title of only spaces counts as blank, so the button stays disabled.
        node("Crea faldone").assertIsNotEnabled()
        click("📂 Metalmeccanici 2024")
        click("Luca Ferri")
        waitForText("Dipendente: Luca Ferri")
        type("Descrizione", "Senza data")
        click("Aggiungi")
        settle()
        // The text stays in the field, so the form was neither sent nor cleared.
        node("Senza data").assertExists()
        node("Data e descrizione sono obbligatorie.").assertDoesNotExist()
        // Still the two aggiornamenti the detail had before.
        assertEquals(2, server { vertenze().show(1) }!!.aggiornamenti.size)
    }

    @Test
    fun server_errors_show_on_the_detail_and_keep_it_open() {
        openVertenza("Anna Conti")
        // Deletes it on the server under the open detail, so the next actions reach a missing
        // fascicolo.
        server { vertenze().delete(2) }
        click("chiusa negativa")
        waitForText("Fascicolo non trovato.")
        click("Elimina fascicolo")
        inDialog("Elimina").performClick()
        waitForNoText("Eliminare il fascicolo?")
        settle()
        // The detail stays open and shows the error instead of going back to the list.
        node("Dipendente: Anna Conti").assertExists()
        node("Fascicolo non trovato.").assertExists()
    }
}
