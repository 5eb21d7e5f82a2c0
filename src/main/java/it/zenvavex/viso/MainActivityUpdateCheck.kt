/*
 * Suspends while the update repository is checked, then publishes the result into the given
 * Compose state.
 */
package it.zenvavex.viso

import androidx.compose.runtime.MutableState
import it.zenvavex.viso.data.AppUpdateInfo

internal suspend fun loadUpdateInfo(activity: MainActivity, state: MutableState<AppUpdateInfo?>) {
    state.value = activity.appContainer.appUpdateRepository.checkForUpdate()
}
