/*
 * Declares the route strings, three of which carry an {id} segment, and an activity that creates
 * the AppContainer in onCreate and then sets Compose content wrapped in ViSoTheme.
 */
package it.zenvavex.viso

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import it.zenvavex.viso.ui.theme.ViSoTheme

internal const val ROUTE_LOGIN = "login"
internal const val ROUTE_OTP = "otp"
internal const val ROUTE_CHAT = "chat"
internal const val ROUTE_DASHBOARD = "dashboard"
internal const val ROUTE_VERTENZE = "vertenze"
internal const val ROUTE_VERTENZA_DETAIL = "vertenze/{id}"
internal const val ROUTE_FALDONI = "faldoni"
internal const val ROUTE_FALDONE_DETAIL = "faldoni/{id}"
internal const val ROUTE_PROTOCOLLO = "protocollo"
internal const val ROUTE_PROTOCOLLO_DETAIL = "protocollo/{id}"

class MainActivity : ComponentActivity() {
    /**
     * Because this is lateinit, reading it before onCreate assigns it throws.
     */
    lateinit var appContainer: AppContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so it is initialized before any content composes.
        appContainer = AppContainer(applicationContext)
        setContent {
            ViSoTheme {
                MainActivityContent(this)()
            }
        }
    }
}
