/*
 * Wraps Compose content in a Material 3 theme that picks a light or dark color scheme and fills
 * the screen with a background surface.
 */
package it.zenvavex.viso.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private val LightColors = lightColorScheme(
    primary = NursindBlue,
    onPrimary = CardWhite,
    secondary = NursindBlueDark,
    background = BackgroundGray,
    surface = CardWhite,
    error = DangerRed,
)

/**
 * Shares primary, secondary and error colors with the light scheme; only background and surface
 * change.
 */
private val DarkColors = darkColorScheme(
    primary = NursindBlue,
    onPrimary = CardWhite,
    secondary = NursindBlueDark,
    background = BackgroundDark,
    surface = SurfaceDark,
    error = DangerRed,
)

/**
 * darkTheme follows the system setting unless a caller passes a value.
 */
@Composable
fun ViSoTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                content()
            }
        },
    )
}
