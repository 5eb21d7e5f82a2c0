/*
 * An OTP check yields either a token with its user, or an error message.
 */
package it.zenvavex.viso.data

sealed interface VerifyOtpResult {
    data class Success(val token: String, val user: UserInfo) : VerifyOtpResult
    data class Error(val message: String) : VerifyOtpResult
}
