/*
 * Immutable user profile with id, nome, cognome, email and ruolo.
 */
package it.zenvavex.viso.data

data class UserInfo(
    val id: Int,
    val nome: String,
    val cognome: String,
    val email: String,
    val ruolo: String
)
