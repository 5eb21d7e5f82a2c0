package it.zenvavex.viso

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import it.zenvavex.viso.ui.theme.ViSoTheme

private const val ROUTE_LOGIN = "login"
private const val ROUTE_OTP = "otp"
private const val ROUTE_CHAT = "chat"
private const val ROUTE_DASHBOARD = "dashboard"
private const val ROUTE_VERTENZE = "vertenze"
/**
 * Detail routes take the record id as the {id} path argument.
 */
private const val ROUTE_VERTENZA_DETAIL = "vertenze/{id}"
private const val ROUTE_FALDONI = "faldoni"
private const val ROUTE_FALDONE_DETAIL = "faldoni/{id}"
private const val ROUTE_PROTOCOLLO = "protocollo"
private const val ROUTE_PROTOCOLLO_DETAIL = "protocollo/{id}"

class MainActivity : ComponentActivity() {
    lateinit var appContainer: AppContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent so the content reading appContainer never meets the
        // uninitialized lateinit property.
        appContainer = AppContainer(applicationContext)
        setContent {
            ViSoTheme {
                MainActivityContent(this)()
            }
        }
    }
}
