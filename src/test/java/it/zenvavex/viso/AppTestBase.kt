package it.zenvavex.viso

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.zenvavex.viso.data.AuthRepository
import it.zenvavex.viso.data.LoginResult
import it.zenvavex.viso.data.TokenStore
import it.zenvavex.viso.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import stub.AndroidKeyStoreProvider
import stub.ApiStub

/**
 * Runs MainActivity as the app starts, against a fresh stand-in API server for each test. A signed-in
 * start goes through the app's own AuthRepository, reading the OTP from the stand-in.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    // Composition-bound coroutines run on the main thread, as on a device (the test rule's own
    // dispatcher would resume them on whichever thread finished the network call).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    protected lateinit var api: ApiStub
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startApi() {
        AndroidKeyStoreProvider.install()
        api = ApiStub.start(0)
        ApiClient.baseUrl = api.baseUrl()
    }

    @After
    fun stopApi() {
        scenario?.close()
        api.stop()
    }

    protected fun launch(signedIn: Boolean = true): ActivityScenario<MainActivity> {
        if (signedIn) runBlocking {
            val auth = AuthRepository(TokenStore(ApplicationProvider.getApplicationContext<Context>()))
            val ticket = (auth.login(ApiStub.DEMO_EMAIL, ApiStub.DEMO_PASSWORD) as LoginResult.OtpRequired).loginTicket
            auth.verifyOtp(ticket, api.otpForTicket(ticket), "test")
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    protected fun waitForNoText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
        }
    }

    protected fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring)

    protected fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        node(text, substring).scrolledTo().performClick()
    }

    /** Scrolls the node into view when it sits in a scrolling container. */
    protected fun SemanticsNodeInteraction.scrolledTo(): SemanticsNodeInteraction = apply {
        try {
            performScrollTo()
        } catch (_: AssertionError) {
            // not inside a scrolling container: already laid out in place
        }
    }

    protected fun type(label: String, text: String) {
        waitForText(label)
        node(label).scrolledTo().performTextInput(text)
    }

    /** Opens the chat's main menu and picks an item. */
    protected fun menu(item: String) {
        waitForText("ViSo")
        compose.onNodeWithContentDescription("Menu").performClick()
        val inMenu = hasText(item) and hasAnyAncestor(isPopup())
        compose.waitUntil(10_000) { compose.onAllNodes(inMenu).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inMenu).performClick()
    }
}
