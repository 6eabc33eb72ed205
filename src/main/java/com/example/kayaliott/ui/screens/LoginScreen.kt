/*
 * Signs the user in through ApiService.loginEnhanced. submit rejects blank fields, shows a spinner
 * in the button and handles the callback result on the main looper. On success it saves the
 * remember-me choice and calls onLoginSuccess; on failure it shows a sanitized error message. The
 * stored username is read when the state is first created, and the checkbox starts ticked exactly
 * when one is stored.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.util.SecurityUtils

/**
 * Username and password sign-in; the remembered username is filled in when remember-me was chosen.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    // A missing stored username becomes an empty field rather than null.
    var username by remember { mutableStateOf(apiService.getRememberedUsername() ?: "") }
    var password by remember { mutableStateOf("") }
    // Asks ApiService a second time, and ticks the box only when a username came back.
    var rememberMe by remember { mutableStateOf(apiService.getRememberedUsername() != null) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // isBlank also rejects input made only of spaces. No request is sent in that case.
        if (username.isBlank() || password.isBlank()) {
            errorMessage = "Please enter your username and password"
            return
        }
        // Disables the button until the callback, so one press sends one request.
        isLoading = true
        errorMessage = null
        // The username is trimmed but the password is sent exactly as typed.
        apiService.loginEnhanced(username.trim(), password) { result ->
            // The answer arrives on a network thread; state is written on the main thread.
            Handler(Looper.getMainLooper()).post {
                // Reset before either branch, so a failed attempt re-enables the button.
                isLoading = false
                result.onSuccess {
                    // Runs after every success, passing the checkbox as it is now, ticked or not.
                    apiService.saveRememberMe(rememberMe, username.trim())
                    onLoginSuccess()
                }.onFailure { error ->
                    errorMessage = SecurityUtils.sanitizeErrorMessage(error.message)
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Kayali OTT", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(bottom = 24.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Masked by PasswordVisualTransformation. The state still holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
            Text("Remember me")
        }
        // Takes space only while an error is set. submit clears it before each new request.
        errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
        }
        // While loading, the button shows a 20dp spinner in place of its label.
        Button(onClick = { submit() }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text("Login")
            }
        }
    }
}
