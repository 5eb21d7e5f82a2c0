/*
 * Builds the app's root Compose UI. It creates one instance of each screen ViewModel from the
 * activity's appContainer repositories, sets up a NavHost whose start route depends on whether a
 * token is stored, and overlays an update dialog. Because the ViewModels are created once here and
 * passed into the route wrappers, destinations that receive the same instance share its state; for
 * example, verVm serves the vertenze list, the vertenza detail and the protocollo detail. A
 * LaunchedEffect loads update info into shared state, and the dialog is shown while that state is
 * non-null.
 */
package it.zenvavex.viso

import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.net.toUri
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import it.zenvavex.viso.data.AppUpdateInfo
import it.zenvavex.viso.ui.AuthViewModel
import it.zenvavex.viso.ui.ChatViewModel
import it.zenvavex.viso.ui.DashboardViewModel
import it.zenvavex.viso.ui.FaldoniViewModel
import it.zenvavex.viso.ui.ProtocolloViewModel
import it.zenvavex.viso.ui.VertenzeViewModel

/**
 * Holds the activity so the composition can reach its appContainer and pass it to the chat route.
 * invoke is composable, so it must be called from inside a composition.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // ViewModels shared by the navigation destinations
        val authVm: AuthViewModel = viewModel(initializer = { AuthViewModel(activity.appContainer.authRepository) })
        // Takes three repositories, two of which also back VertenzeViewModel and
        // ProtocolloViewModel.
        val chatVm: ChatViewModel = viewModel(initializer = {
            ChatViewModel(activity.appContainer.chatRepository, activity.appContainer.vertenzeRepository, activity.appContainer.protocolloRepository)
        })
        val dashVm: DashboardViewModel = viewModel(initializer = { DashboardViewModel(activity.appContainer.dashboardRepository) })
        val verVm: VertenzeViewModel = viewModel(initializer = { VertenzeViewModel(activity.appContainer.vertenzeRepository) })
        val fldVm: FaldoniViewModel = viewModel(initializer = { FaldoniViewModel(activity.appContainer.faldoniRepository) })
        val prtVm: ProtocolloViewModel = viewModel(initializer = { ProtocolloViewModel(activity.appContainer.protocolloRepository) })

        val nav = rememberNavController()
        val scope = rememberCoroutineScope()
        // The MutableState object itself is kept so that loadUpdateInfo can write into it. The
        // delegated var below reads and writes the same state, so a write from either side
        // recomposes the dialog.
        val updateInfoState = remember { mutableStateOf<AppUpdateInfo?>(null) }
        var updateInfo by updateInfoState
        // The Unit key runs the load once when this composable enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            loadUpdateInfo(activity, updateInfoState)
        }
        // A stored token skips straight to chat; a null token starts at login.
        NavHost(nav, startDestination = if (activity.appContainer.tokenStore.token != null) ROUTE_CHAT else ROUTE_LOGIN) {
            composable(ROUTE_LOGIN) { AuthRouteContent(authVm, nav)(this, it) }
            composable(ROUTE_OTP)   { OtpRouteContent(authVm, nav)(this, it) }
            composable(ROUTE_CHAT)  {
                with(ChatRouteContent(chatVm, scope, activity, nav)) { invoke(it) }
            }
            composable(ROUTE_DASHBOARD) { DashboardNavContent(dashVm, nav)(this, it) }
            composable(ROUTE_VERTENZE)  { VertenzeListDestination(verVm, nav)(this, it) }
            // The "id" argument is declared as IntType, so the detail wrapper receives it as an
            // Int rather than a string. The faldoni and protocollo detail routes below use the
            // same pattern.
            composable(ROUTE_VERTENZA_DETAIL, arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                VertenzaDetailRoute(verVm, fldVm, nav)(it)
            }
            composable(ROUTE_FALDONI) { FaldoniRoute(fldVm, nav)(it) }
            composable(ROUTE_FALDONE_DETAIL, arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                FaldoneDetailRouteContent(fldVm, nav)(this, it)
            }
            composable(ROUTE_PROTOCOLLO) { ProtocolloListDestination(prtVm, nav).content(this, it) }
            composable(ROUTE_PROTOCOLLO_DETAIL, arguments = listOf(navArgument("id") { type = NavType.IntType })) {
                ProtocolloDetailDestination(prtVm, verVm, nav).content(this, it)
            }
        }
        // This is placed after the NavHost so the dialog draws over whichever destination is
        // showing. Dismissing, downloading and closing all set the state to null, which hides the
        // dialog until another value is loaded.
        updateInfo?.let { u ->
            val context = LocalContext.current
            AlertDialog(
                onDismissRequest = { updateInfo = null },
                confirmButton = {
                    OutlinedButton(onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, u.downloadUrl.toUri()).apply {
                            // The flag lets the URL viewer open in its own task, separate from
                            // this app's activity stack.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                        updateInfo = null
                    }) {
                        Text("Scarica")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { updateInfo = null }) {
                        Text("Chiudi")
                    }
                },
                title = {
                    Text(
                        text = "Aggiornamento disponibile",
                        style = MaterialTheme.typography.titleLarge
                    )
                },
                text = {
                    Text(
                        "È disponibile la versione ${u.versionName} (build ${u.versionCode}). Scaricare l'APK da installare manualmente."
                    )
                }
            )
        }
    }
}
