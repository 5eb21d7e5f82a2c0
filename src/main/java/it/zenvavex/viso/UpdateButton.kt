/*
 * Draws an "Aggiorna" text button that opens the update's download URL in a viewing activity and
 * then clears the shared update state.
 */
package it.zenvavex.viso

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.zenvavex.viso.data.AppUpdateInfo

internal class UpdateButton(
    private val context: Context,
    private val update: AppUpdateInfo,
    private val updateInfo: MutableState<AppUpdateInfo?>
) {
@Composable
operator fun invoke() {
    // updateInfo becomes null only after startActivity returns.
    TextButton(
        onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
            updateInfo.value = null
        }
    ) { Text("Aggiorna") }
}

}
