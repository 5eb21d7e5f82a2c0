/*
 * Runs a two-step sign-in over one StateFlow of AuthUiState. login sends the trimmed email and the
 * password to AuthRepository; an OtpRequired reply switches the step to OTP and stores the login
 * ticket, which verifyOtp then sends with the trimmed code and a device label. Both calls return
 * early while a request is loading, and a successful verification or backToLogin replaces the
 * state with a fresh AuthUiState.
 */
package it.zenvavex.viso.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.zenvavex.viso.data.AuthRepository
import it.zenvavex.viso.data.LoginResult
import it.zenvavex.viso.data.UserInfo
import it.zenvavex.viso.data.VerifyOtpResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

enum class AuthStep { LOGIN, OTP }

/** Stato dell'accesso: passo corrente, richiesta in corso, errore e ticket del login. */
data class AuthUiState(
    val step: AuthStep = AuthStep.LOGIN,
    val loading: Boolean = false,
    val error: String? = null,
    val loginTicket: String? = null,
)

class AuthViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun login(email: String, password: String) {
        if (_uiState.value.loading) return
        // loading is set before the coroutine starts, so a second call made before the reply
        // arrives already sees it and returns.
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = authRepository.login(email.trim(), password)) {
                is LoginResult.OtpRequired -> _uiState.update {
                    it.copy(loading = false, step = AuthStep.OTP, loginTicket = result.loginTicket)
                }
                is LoginResult.Error -> _uiState.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    /** [onSuccess] runs only when the code is accepted; the state then starts over from login. */
    fun verifyOtp(codice: String, deviceLabel: String, onSuccess: (UserInfo) -> Unit) {
        // With no stored ticket, that is before any OtpRequired reply, the call does nothing and
        // shows no error.
        val ticket = _uiState.value.loginTicket ?: return
        if (_uiState.value.loading) return
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = authRepository.verifyOtp(ticket, codice.trim(), deviceLabel)) {
                is VerifyOtpResult.Success -> {
                    _uiState.value = AuthUiState()
                    onSuccess(result.user)
                }
                is VerifyOtpResult.Error -> _uiState.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    fun backToLogin() {
        _uiState.value = AuthUiState()
    }
}
