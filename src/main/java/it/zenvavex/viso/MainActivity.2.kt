package it.zenvavex.viso

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import it.zenvavex.viso.ui.theme.ViSoTheme

class MainActivity : ComponentActivity() {
    lateinit var appContainer: AppContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent so the content reading appContainer never meets the
        // uninitialized lateinit property.
        appContainer = AppContainer(applicationContext)
        setContent {
            ViSoTheme {
                MainActivityContent(this)
            }
        }
    }
}
