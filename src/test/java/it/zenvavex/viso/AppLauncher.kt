package it.zenvavex.viso

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.zenvavex.viso.network.ApiClient
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stub.AndroidKeyStoreProvider
import stub.ApiStub

/**
 * The README's start command (not one of the tests: Surefire's default pattern leaves it out): starts
 * the stand-in API on this machine (port `viso.stub.port`, default 8080), launches MainActivity under
 * Robolectric against it and prints what the first screen shows.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val api = ApiStub.start(System.getProperty("viso.stub.port", "8080").toInt())
        ApiClient.baseUrl = api.baseUrl()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
                compose.waitUntil(10_000) { compose.onAllNodes(hasText).fetchSemanticsNodes().isNotEmpty() }
                Thread.sleep(1_000)
                compose.waitForIdle()
                println("ViSo su ${api.baseUrl()}, la prima schermata mostra:")
                compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { it.config[SemanticsProperties.Text] }
                    .forEach { println("  ${it.text}") }
            }
        } finally {
            api.stop()
        }
    }
}
