package it.zenvavex.viso.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable

/**
 * The expanded state is shared with the top bar that opens this menu. Items and actions here only
 * ever set it to false.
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
        // Items appear top to bottom in call order. Each click closes the menu before its action,
        // so the menu state is already false even if the action throws.
        DropdownMenuItem(
            text = ComposableSingletons_ChatScreenKt.lambda_3_app_release,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onFascicoli()
            },
        )
        DropdownMenuItem(
            text = ComposableSingletons_ChatScreenKt.lambda_4_app_release,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onProtocollo()
            },
        )
        DropdownMenuItem(
            text = ComposableSingletons_ChatScreenKt.lambda_5_app_release,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onDashboard()
            },
        )
        DropdownMenuItem(
            text = ComposableSingletons_ChatScreenKt.lambda_6_app_release,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onOpenSessions()
            },
        )
        DropdownMenuItem(
            text = ComposableSingletons_ChatScreenKt.lambda_7_app_release,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onNewConversation()
            },
        )
        DropdownMenuItem(
            text = ComposableSingletons_ChatScreenKt.lambda_8_app_release,
            onClick = {
                setMainMenuExpanded(mainMenuExpanded, false)
                onLogout()
            },
        )
    }
}
