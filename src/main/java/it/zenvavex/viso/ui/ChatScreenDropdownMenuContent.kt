/*
 * Builds the six entries of the chat screen's main dropdown menu, each pairing a label from
 * ChatMainMenuContent with one constructor callback. The menu's open state lives in
 * mainMenuExpanded, which the caller owns and shares with the top bar that opens it. Writing false
 * here therefore hides the menu from outside this class. Items appear in written order: fascicoli,
 * protocollo, promemoria, conversations, new conversation and exit.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable

/**
 * Holds no state of its own: the top bar builds a fresh instance each time the menu content
 * composes, so every value comes from the constructor.
 */
internal class ChatScreenDropdownMenuContent(
    private val onFascicoli: () -> Unit,
    private val onProtocollo: () -> Unit,
    private val onDashboard: () -> Unit,
    private val onOpenSessions: () -> Unit,
    private val onNewConversation: () -> Unit,
    private val onLogout: () -> Unit,
    private val mainMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Each item closes the main menu before running its action.
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        DropdownMenuItem(
            text = ChatMainMenuContent.fascicoliLabel,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onFascicoli()
            },
        )
        DropdownMenuItem(
            text = ChatMainMenuContent.protocolloLabel,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onProtocollo()
            },
        )
        // The promemoria entry calls onDashboard, not a callback with a matching name.
        DropdownMenuItem(
            text = ChatMainMenuContent.promemoriaLabel,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onDashboard()
            },
        )
        DropdownMenuItem(
            text = ChatMainMenuContent.conversazioniLabel,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onOpenSessions()
            },
        )
        DropdownMenuItem(
            text = ChatMainMenuContent.nuovaConversazioneLabel,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onNewConversation()
            },
        )
        DropdownMenuItem(
            text = ChatMainMenuContent.esciLabel,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onLogout()
            },
        )
    }
}
