/*
 * Connects the chat navigation destination to its view model. It collects the view model's UI
 * state and passes it to ChatScreen, together with one remembered callback for each user action.
 * For attachments, onAttachFile opens the system document picker, and the chosen Uri comes back to
 * onPickFile. onPickFile reads the file's display name, MIME type and bytes through the
 * ContentResolver and hands them to chatViewModel.attachFile. The navigation callbacks push the
 * dashboard, vertenze and protocollo routes onto navController, and logout launches a coroutine on
 * the supplied scope.
 */
package it.zenvavex.viso

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.zenvavex.viso.ui.ChatScreen
import it.zenvavex.viso.ui.ChatViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenuto della schermata di chat: collega ViewModel → callback → [ChatScreen],
 * oltre al launcher per allegare documenti.
 */
class ChatRouteContent(
    private val chatViewModel: ChatViewModel,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    /**
     * This is an operator extension on AnimatedContentScope, so an instance can be called directly
     * inside a destination's content lambda. That lambda supplies the scope as receiver and the
     * back stack entry as argument.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // collectAsState without an initial value requires uiState to be a StateFlow. Each new
        // value it emits recomposes this function, and ChatScreen receives the latest snapshot.
        val uiState by chatViewModel.uiState.collectAsState()
        // The context is one of the keys of onPickFile's remember, so a different context rebuilds
        // that callback.
        val context = LocalContext.current
        // Legge nome, tipo MIME e contenuto del documento scelto e lo allega
        val onPickFile = remember(context, chatViewModel) { { uri: Uri? ->
            if (uri != null) {
                val resolver = context.contentResolver
                // The fallback name is kept when query returns a null cursor, when the cursor has
                // no DISPLAY_NAME column, or when it has no rows.
                var name = "documento"
                // use closes the cursor even if reading it throws.
                resolver.query(uri, null, null, null, null)?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 for an absent column, and moveToFirst returns
                    // false on an empty cursor. Either case leaves the fallback name in place.
                    if (nameIndex >= 0 && cursor.moveToFirst()) name = cursor.getString(nameIndex)
                }
                // getType returns null when the provider reports no type, so the generic binary
                // type stands in. A .docx with no reported type is therefore attached as
                // application/octet-stream.
                val mime = resolver.getType(uri) ?: "application/octet-stream"
                // The whole document is read into memory, and use closes the stream afterwards. If
                // openInputStream returns null, bytes stays null and nothing is attached.
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) chatViewModel.attachFile(name, mime, bytes)
            }
        } }
        // The OpenDocument contract delivers the picked Uri to onPickFile, or null if the user
        // cancels the picker. In that case onPickFile does nothing.
        val pickLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(), onPickFile,
        )
        // Every callback is wrapped in remember, keyed on the objects it captures, so ChatScreen
        // gets the same callback instances across recompositions.
        ChatScreen(
            uiState = uiState,
            onInputChange = remember(chatViewModel) { UpdateInputRef(chatViewModel) },
            onSend = remember(chatViewModel) { SendRef(chatViewModel) },
            onRegenerate = remember(chatViewModel) { ChatRegenerate(chatViewModel) },
            onTonoChange = remember(chatViewModel) { UpdateTonoRef(chatViewModel) },
            onRiferimentoCcnlChange = remember(chatViewModel) { UpdateRiferimentoCcnlRef(chatViewModel) },
            onRate = remember(chatViewModel) { ChatRate(chatViewModel) },
            onOpenRatingComment = remember(chatViewModel) { OpenRatingCommentRef(chatViewModel) },
            onCloseRatingComment = remember(chatViewModel) { CloseRatingCommentRef(chatViewModel) },
            onRatingCommentChange = remember(chatViewModel) { UpdateRatingCommentRef(chatViewModel) },
            onSendRatingComment = remember(chatViewModel) { SendRatingCommentRef(chatViewModel) },
            onOpenSessions = remember(chatViewModel) { OpenSessionsDialogRef(chatViewModel) },
            onCloseSessions = remember(chatViewModel) { CloseSessionsDialogRef(chatViewModel) },
            onSessionsSearchChange = remember(chatViewModel) { UpdateSessionsSearchRef(chatViewModel) },
            onOpenSession = remember(chatViewModel) { OpenSessionRef(chatViewModel) },
            onStartRenameSession = remember(chatViewModel) { StartRenameSessionRef(chatViewModel) },
            onRenamingTitleChange = remember(chatViewModel) { UpdateRenamingTitleRef(chatViewModel) },
            onCancelRenameSession = remember(chatViewModel) { CancelRenameSessionRef(chatViewModel) },
            onConfirmRenameSession = remember(chatViewModel) { ConfirmRenameSessionRef(chatViewModel) },
            onDeleteSession = remember(chatViewModel) { DeleteSessionRef(chatViewModel) },
            onDeleteAllHistory = remember(chatViewModel) { DeleteAllHistoryRef(chatViewModel) },
            onNewConversation = remember(chatViewModel) { NewConversationRef(chatViewModel) },
            onAttachSuggestedDocument = remember(chatViewModel) { ChatAttachSuggestedDocument(chatViewModel) },
            onOpenVertenzePicker = remember(chatViewModel) { OpenVertenzePickerRef(chatViewModel) },
            onCloseVertenzePicker = remember(chatViewModel) { CloseVertenzePickerRef(chatViewModel) },
            onAttachVertenza = remember(chatViewModel) { AttachVertenzaRef(chatViewModel) },
            onOpenProtocolloPicker = remember(chatViewModel) { ChatOpenProtocolloPicker(chatViewModel) },
            onCloseProtocolloPicker = remember(chatViewModel) { ChatCloseProtocolloPicker(chatViewModel) },
            onAttachProtocollo = remember(chatViewModel) { ChatAttachProtocollo(chatViewModel) },
            onRemoveAttachment = remember(chatViewModel) { ChatRemoveAttachment(chatViewModel) },
            onAttachFile = remember(pickLauncher) { {
                // OpenDocument takes an array of MIME types, so the picker offers only PDFs and
                // Word .docx files. Other documents cannot be selected from this button.
                pickLauncher.launch(arrayOf(
                    "application/pdf",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                ))
            } },
            onOpenDashboard = remember(navController) { { navController.navigate(ROUTE_DASHBOARD) } },
            onOpenVertenze = remember(navController) { { navController.navigate(ROUTE_VERTENZE) } },
            onOpenProtocollo = remember(navController) { { navController.navigate(ROUTE_PROTOCOLLO) } },
            onLogout = remember(coroutineScope, activity, chatViewModel, navController) { {
                // Logout runs in MainActivityContent's coroutineScope, which outlives this route,
                // using the block built by logoutBlock.
                coroutineScope.launch(block = logoutBlock(activity, chatViewModel, navController))
            } },
        )
    }
}
