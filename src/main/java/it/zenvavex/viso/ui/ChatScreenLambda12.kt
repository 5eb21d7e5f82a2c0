package it.zenvavex.viso.ui

import android.webkit.WebView

// Invokes ChatScreenContent with the captured arguments and the given composer.
class ChatScreenLambda12(
    val state: ChatUiState,
    val event1: (String) -> Unit,
    val event2: () -> Unit,
    val event3: () -> Unit,
    val event4: () -> Unit,
    val event5: () -> Unit,
    val event6: () -> Unit,
    val event7: () -> Unit,
    val event8: () -> Unit,
    val event9: (String, String) -> Unit,
    val event10: (String) -> Unit,
    val event11: () -> Unit,
    val event12: (String) -> Unit,
    val event13: () -> Unit,
    val event14: (String) -> Unit,
    val event15: (String) -> Unit,
    val event16: () -> Unit,
    val event17: () -> Unit,
    val event18: (String) -> Unit,
    val event19: (Int) -> Unit,
    val event20: (String, String) -> Unit,
    val event21: (ChatAttachmentUi) -> Unit,
    val event22: () -> Unit,
    val event23: () -> Unit,
    val event24: (String?) -> Unit,
    val event25: () -> Unit,
    val event26: () -> Unit,
    val event27: () -> Unit,
    val event28: () -> Unit,
    val event29: (String) -> Unit,
    val event30: () -> Unit,
    val event31: () -> Unit,
    val event32: (WebView?) -> Unit,
    val event33: (String) -> Unit,
    val event34: (String) -> Unit,
    val extra1: Int,
    val extra2: Int,
    val extra3: Int,
    val extra4: Int,
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    /**
     * The Int received from the Function2 call is passed on unchanged as the last argument, after
     * the composer and the four extra ints.
     */
    override fun invoke(composer: androidx.compose.runtime.Composer, i: Int) {
        // Arguments are matched by position. Many handlers share the () -> Unit type, so swapping
        // two of them still compiles but wires the wrong action. Keep this order in step with
        // ChatScreenContent's parameter list.
        ChatScreenContent(
            state,
            event1,
            event2,
            event3,
            event4,
            event5,
            event6,
            event7,
            event8,
            event9,
            event10,
            event11,
            event12,
            event13,
            event14,
            event15,
            event16,
            event17,
            event18,
            event19,
            event20,
            event21,
            event22,
            event23,
            event24,
            event25,
            event26,
            event27,
            event28,
            event29,
            event30,
            event31,
            event32,
            event33,
            event34,
            extra1,
            extra2,
            extra3,
            extra4,
            composer,
            i
        )
    }
}
