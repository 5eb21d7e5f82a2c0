/*
 * Two-step sign-in. LoginScreen collects e-mail and password for onLogin, and OtpScreen collects
 * the verification code for onCodeEntered. Both screens put their fields inside AuthForm, which
 * adds the title, a spinner while state.loading, and state.error. Typed text is held locally in
 * rememberSaveable. Loading and error come from the AuthUiState the caller owns. The submit
 * buttons are disabled while loading, so one request is in flight at a time.
 */
package it.zenvavex.viso.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Accesso con e-mail e password; il server risponde chiedendo il codice OTP. */
@Composable
fun LoginScreen(state: AuthUiState, onLogin: (String, String) -> Unit) {
    // rememberSaveable keeps the typed values through configuration changes such as rotation,
    // unlike plain remember.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    AuthForm(title = "Accedi a ViSo", state = state) {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The strings are passed as typed, with no trimming or empty check; any validation is up
        // to onLogin's handler.
        Button(onClick = { onLogin(email, password) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            Text("Accedi")
        }
    }
}

/** Secondo passo dell'accesso: il codice OTP ricevuto. Indietro torna al login. */
@Composable
fun OtpScreen(state: AuthUiState, onCodeEntered: (String) -> Unit, onBack: () -> Unit) {
    var codice by rememberSaveable { mutableStateOf("") }
    // While this screen is composed, system back is intercepted and goes to onBack, the same
    // action as the Indietro button.
    BackHandler(onBack = onBack)
    AuthForm(title = "Verifica OTP", state = state) {
        Text("Inserisci il codice di verifica che hai ricevuto.", style = MaterialTheme.typography.bodyMedium)
        // The keyboard type asks for a numeric keypad. No visualTransformation is set, so the code
        // stays visible as typed.
        OutlinedTextField(
            value = codice,
            onValueChange = { codice = it },
            label = { Text("Codice OTP") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onCodeEntered(codice) }, enabled = !state.loading, modifier = Modifier.fillMaxWidth()) {
            Text("Verifica")
        }
        TextButton(onClick = onBack) { Text("Indietro") }
    }
}

/**
 * Shared layout for both auth steps. Fields supplied by the caller go between the title and the
 * loading/error lines, so both screens show status in the same place.
 */
@Composable
private fun AuthForm(title: String, state: AuthUiState, fields: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        fields()
        // The spinner and the error are independent, so both can show at once if the state has
        // both set.
        if (state.loading) CircularProgressIndicator()
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
