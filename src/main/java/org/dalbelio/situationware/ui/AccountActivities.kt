/*
 * Three small account screens, each its own activity, share one scaffold helper that reads the
 * backend from the application object and hands it to the screen's content. Profile and Invite
 * load once when first composed and show a status line that starts as "Loading…" and is then
 * cleared on success or replaced by an error. On failure their data stays null, so only the status
 * shows. Server Settings edits the backend's base URL and reads it back after saving.
 */
package org.dalbelio.situationware.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.dalbelio.situationware.SituationWareApp
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.Member
import org.dalbelio.situationware.data.Team

/** A screen of its own activity: a titled top bar whose back arrow finishes the activity. */
@OptIn(ExperimentalMaterial3Api::class)
private fun ComponentActivity.showScreen(title: String, content: @Composable ColumnScope.(Backend) -> Unit) {
    // The cast assumes the application class is SituationWareApp; any other application class
    // throws ClassCastException before the screen is shown.
    val backend = (application as SituationWareApp).backend
    setContent {
        // The back arrow calls finish, closing this activity and returning to whatever started it.
        Scaffold(topBar = { TopAppBar(title = { Text(title) }, navigationIcon = { BackNavigationIcon(::finish) }) }) { pad ->
            Column(Modifier.fillMaxSize().padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The content runs inside the padded Column, so each screen's texts and fields
                // stack with 8 dp between them.
                content(backend)
            }
        }
    }
}

/** The signed-in member. */
class ProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen("Profile") { backend ->
            var me by remember { mutableStateOf<Member?>(null) }
            var status by remember { mutableStateOf("Loading…") }
            // Keyed on Unit, the load runs once when the content enters composition, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                // status is cleared only after me() returns, so on failure me stays null and just
                // the error line shows.
                try { me = backend.api().me(); status = "" } catch (_: Exception) { status = "Couldn't load profile" }
            }
            me?.let {
                Text("Username: ${it.username}")
                Text("Display name: ${it.displayName ?: "—"}")
                Text("Role: ${it.role}")
                Text("Team: ${it.teamId}")
            }
            if (status.isNotEmpty()) Text(status)
        }
    }
}

/** The team's join code and policy, to invite others. */
class InviteActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen("Invite") { backend ->
            var team by remember { mutableStateOf<Team?>(null) }
            var status by remember { mutableStateOf("Loading…") }
            LaunchedEffect(Unit) {
                // Only the first team the server lists is shown; an empty list leaves team null
                // and reports "No team".
                try { team = backend.api().teams().firstOrNull(); status = if (team == null) "No team" else "" }
                catch (_: Exception) { status = "Couldn't load team" }
            }
            team?.let {
                Text("Team: ${it.name}")
                Text("Join code: ${it.joinCode}")
                Text("Join policy: ${it.joinPolicy}")
                Text(if (it.requiresPassphrase) "A passphrase is needed to join" else "No passphrase needed")
            }
            if (status.isNotEmpty()) Text(status)
        }
    }
}

/** The backend's base URL, shown and saved. */
class ServerSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showScreen("Server Settings") { backend ->
            val scope = rememberCoroutineScope()
            // The field starts from the backend's current base URL, read once when first
            // remembered.
            var url by remember { mutableStateOf(backend.currentBaseUrl) }
            var status by remember { mutableStateOf("") }
            OutlinedTextField(url, { url = it }, label = { Text("Server URL") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // A blank URL is refused before any coroutine starts. Otherwise the typed value is
            // passed untrimmed, and the field is then reset to currentBaseUrl, so it shows what
            // the backend kept after setBaseUrl.
            Button(onClick = {
                if (url.isBlank()) { status = "Server URL is required"; return@Button }
                scope.launch { backend.setBaseUrl(url); url = backend.currentBaseUrl; status = "Saved" } }) { Text("Save") }
            if (status.isNotEmpty()) Text(status)
        }
    }
}
