package it.zenvavex.viso.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The one HTTP client every repository shares, and the API's base URL. The base URL is a setting:
 * the system property `viso.api.baseUrl`, else the API on this machine.
 */
object ApiClient {
    var baseUrl: String = System.getProperty("viso.api.baseUrl") ?: "http://127.0.0.1:8080"

    // A streamed chat answer keeps the response open while it is generated, so reads may wait
    // well past the usual timeout between two pieces.
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
}
