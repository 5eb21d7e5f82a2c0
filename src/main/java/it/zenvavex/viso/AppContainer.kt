/*
 * Builds the shared data layer once from a Context. One TokenStore is created and passed to every
 * repository except the update repository, which instead gets the installed version code from the
 * package manager.
 */
package it.zenvavex.viso

import android.content.Context

import androidx.core.content.pm.PackageInfoCompat

import it.zenvavex.viso.data.AppUpdateRepository
import it.zenvavex.viso.data.AuthRepository
import it.zenvavex.viso.data.ChatRepository
import it.zenvavex.viso.data.DashboardRepository
import it.zenvavex.viso.data.FaldoniRepository
import it.zenvavex.viso.data.ProtocolloRepository
import it.zenvavex.viso.data.TokenStore
import it.zenvavex.viso.data.VertenzeRepository

class AppContainer(context: Context) {
    /**
     * Keeps the application context, so the container holds no reference to the Activity passed
     * in.
     */
    private val appContext = context.applicationContext

    /**
     * Declared first because the later initializers read it, and they run in order.
     */
    val tokenStore = TokenStore(appContext)
    val authRepository = AuthRepository(tokenStore)
    val chatRepository = ChatRepository(tokenStore)
    val dashboardRepository = DashboardRepository(tokenStore)
    val vertenzeRepository = VertenzeRepository(tokenStore)
    val faldoniRepository = FaldoniRepository(tokenStore)
    val protocolloRepository = ProtocolloRepository(tokenStore)
    val appUpdateRepository = AppUpdateRepository(
        PackageInfoCompat.getLongVersionCode(appContext.packageManager.getPackageInfo(appContext.packageName, 0))
    )
}
