/*
 * Fetches the latest published build on the IO dispatcher and returns AppUpdateInfo only if its
 * version code exceeds the installed one. Any failure returns null.
 */
package it.zenvavex.viso.data

import it.zenvavex.viso.network.ApiClient

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

class AppUpdateRepository(private val installedVersionCode: Long) {

    suspend fun checkForUpdate(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/api/app/latest-version")
                .get()
                .build()
            // use closes the response on every path, including the early returns.
            ApiClient.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string().orEmpty()
                val json = JSONObject(body)
                // A missing field gives -1, so no update is reported. For example, with installed
                // code 12, a remote 13 returns info and a remote 12 returns null.
                val remoteCode = json.optInt("version_code", -1)
                if (remoteCode <= installedVersionCode) return@withContext null
                AppUpdateInfo(
                    versionCode = remoteCode,
                    versionName = json.optString("version_name", ""),
                    downloadUrl = json.optString("download_url", "https://www.downloads.example/app"),
                )
            }
        } catch (_: Exception) {
            // Network errors and JSON parse errors both mean no update.
            null
        }
    }
}
