/*
 * A sign-in form that checks the three required fields, points the backend at the entered server
 * and exchanges team code, username and optional passphrase for a token. Success saves the token
 * and calls onReturning, and failures map to a message under the button. busy disables the button
 * while a request runs, so a double tap sends one request.
 */
package org.dalbelio.situationware.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.LoginRequest
import retrofit2.HttpException

/** Sign-in: server URL, team code, username and an optional passphrase. */
@Composable
fun LoginScreen(backend: Backend, onReturning: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The server field is prefilled from the backend's current base URL; the other fields start
    // empty.
    var server by remember { mutableStateOf(backend.currentBaseUrl) }
    var teamCode by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Sign in", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(server, { server = it }, label = { Text("Server URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(teamCode, { teamCode = it }, label = { Text("Team code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            passphrase, { passphrase = it }, label = { Text("Passphrase (optional)") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        Button(enabled = !busy, modifier = Modifier.fillMaxWidth(), onClick = {
            // Required fields are checked before any request goes out.
            if (server.isBlank() || teamCode.isBlank() || username.isBlank()) {
                error = "Server URL, team code and username are required"; return@Button
            }
            busy = true; error = ""
            scope.launch {
                try {
                    // The base URL is set before api() is called, so the login request goes to the
                    // server typed here. The URL is passed untrimmed, while team code and username
                    // are trimmed.
                    backend.setBaseUrl(server)
                    // An empty passphrase is sent as null. A passphrase of spaces is neither
                    // blank-checked nor trimmed and goes as typed.
                    val r = backend.api().login(LoginRequest(teamCode.trim(), username.trim(), passphrase.ifEmpty { null }))
                    // The token is stored before onReturning, so it is already saved when that
                    // callback runs.
                    backend.saveToken(r.token)
                    onReturning()
                } catch (e: HttpException) {
                    // Only 401 gets the credentials message; any other HTTP status shows its code,
                    // so 500 gives "Sign-in failed (500)".
                    error = if (e.code() == 401) "Wrong team code, username or passphrase" else "Sign-in failed (${e.code()})"
                } catch (e: Exception) {
                    // Any other exception from setBaseUrl, login or saveToken lands here and shows
                    // the same message.
                    error = "Couldn't reach the server"
                }
                // busy is reset on every path that reaches here, success included, which
                // re-enables the button.
                busy = false
            }
        }) { Text("Sign in") }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    }
}
