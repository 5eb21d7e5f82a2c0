/*
 * Models a login outcome: an OTP step carrying a ticket, or an error.
 */
package it.zenvavex.viso.data

sealed interface LoginResult {
    data class OtpRequired(val loginTicket: String) : LoginResult
    data class Error(val message: String) : LoginResult
}
