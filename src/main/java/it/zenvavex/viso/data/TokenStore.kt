/*
 * Stores one API token in encrypted shared preferences: saveToken writes it, getToken or token
 * reads it, and clear deletes it.
 */
package it.zenvavex.viso.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    companion object {
        private const val KEY_TOKEN = "api_token"
    }

    /**
     * Built once per instance: key names are encrypted with AES256-SIV and values with AES256-GCM
     * under an AES256-GCM master key.
     */
    private val prefs: SharedPreferences = run {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "viso_secure_prefs",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * Renames the JVM getter so it does not clash with the getToken function.
     */
    @get:JvmName("storedToken")
    val token: String? get() = getToken()

    fun clear() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }
}
