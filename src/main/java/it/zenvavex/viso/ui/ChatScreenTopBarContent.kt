/*
 * Draws the chat screen's top bar menu: an icon button that opens the main dropdown, and the
 * dropdown itself, both driven by one mainMenuExpanded state. Clicking the icon sets that state to
 * true and dismissal sets it to false. The six navigation callbacks pass unchanged to
 * ChatScreenDropdownMenuContent, whose items also clear the state.
 */
package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ChatScreenTopBarContent(
    private val mainMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val onFascicoli: () -> Unit,
    private val onProtocollo: () -> Unit,
    private val onDashboard: () -> Unit,
    private val onOpenSessions: () -> Unit,
    private val onNewConversation: () -> Unit,
    private val onLogout: () -> Unit,
) {
    @Composable
    operator fun invoke(topAppBar: RowScope) {
        // The Box anchors the DropdownMenu to the icon button, so the menu opens beside it.
        Box(modifier = Modifier) {
            IconButton(
                onClick = {
                    setMainMenuExpanded(mainMenuExpanded, true)
                },
                content = ChatMainMenuContent.menuIcon,
            )
            // Taps outside the menu and back presses both reach onDismissRequest.
            DropdownMenu(
                expanded = isMainMenuExpanded(mainMenuExpanded),
                onDismissRequest = {
                    setMainMenuExpanded(mainMenuExpanded, false)
                },
                content = {
                    ChatScreenDropdownMenuContent(
                        onFascicoli,
                        onProtocollo,
                        onDashboard,
                        onOpenSessions,
                        onNewConversation,
                        onLogout,
                        mainMenuExpanded,
                    ).invoke(this)
                },
            )
        }
    }
}
