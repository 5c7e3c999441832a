/*
 * Team chat keeps one list of messages, fed by both a server reload and a live hub callback, with
 * duplicates filtered by id. The screen first reloads history, then fetches the member to learn
 * the team and starts the hub on an I/O thread. Leaving composition hands the hub to
 * StopHubRunnable on a new thread. Sending clears the box at once and reloads only when the send
 * succeeds.
 */
package org.dalbelio.situationware.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.ChatMessage
import org.dalbelio.situationware.data.SituationHubClient

/** Team chat: history from the server, live messages from the situation hub, and a send box. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(backend: Backend, onBack: () -> Unit) {
    BackHandler { onBack() }
    val scope = rememberCoroutineScope()
    // Messages are kept in arrival order: reload appends what it has not seen and live messages
    // are appended as they come, so the list is never re-sorted.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    var text by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // A message is added once, whether it comes back from the reload or over the hub.
    fun add(m: ChatMessage) { if (messages.none { it.id == m.id }) messages.add(m) }
    suspend fun reload() {
        // A failed reload leaves the list as it was and sets the status; a later successful reload
        // does not clear that status.
        try { backend.api().chat().forEach(::add) } catch (_: Exception) { status = "Couldn't load messages" }
    }

    // Remembered, so one hub is built per screen instance with the base URL and token read at
    // first composition; later changes to either are not picked up.
    val hub = remember {
        SituationHubClient(backend.currentBaseUrl, backend.authToken() ?: "").apply {
            // The callback launches on the screen's scope, so the state list is changed there
            // rather than on whatever thread the hub calls back on. A missing sender, body or time
            // becomes an empty string.
            onChat = { c -> scope.launch { add(ChatMessage(c.id.toInt(), c.senderName ?: "", c.body ?: "", c.sentAt ?: "")) } }
        }
    }
    LaunchedEffect(Unit) {
        reload()
        try {
            // The team id comes from the member record, so a failing me() leaves the hub
            // unstarted, and such errors are dropped without setting the status.
            val me = backend.api().me()
            withContext(Dispatchers.IO) { hub.start(me.teamId, 0) }
        } catch (_: CancellationException) {
            // A hub whose start finishes after the screen has gone is stopped here.
            Thread(StopHubRunnable(hub)).start()
        } catch (_: Exception) {}
    }
    // Keyed on Unit, this dispose runs once, when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { Thread(StopHubRunnable(hub)).start() } }

    Scaffold(topBar = { TopAppBar(title = { Text("Chat") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                items(messages) { m ->
                    Column(Modifier.padding(vertical = 6.dp)) {
                        // sentAt is split at 'T' into the date part and the first five characters
                        // of the time. Without a 'T', both calls return the whole string, so it
                        // shows twice.
                        Text("${m.senderName} · ${m.sentAt.substringBefore('T')} ${m.sentAt.substringAfter('T').take(5)}",
                            style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                        Text(m.body)
                    }
                }
            }
            if (status.isNotEmpty()) Text(status, color = Color(0xFF1B4F72))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(text, { text = it }, label = { Text("Message") }, modifier = Modifier.weight(1f))
                Button(onClick = {
                    val b = text.trim(); if (b.isEmpty()) return@Button
                    scope.launch {
                        text = ""
                        // The box is cleared before the send returns, so a failed or queued send
                        // does not restore the text; after a success the reload pulls the sent
                        // message in from the server.
                        if (backend.sendChatQueued(b)) { status = ""; reload() }
                        else status = "Offline — message queued, will send on reconnect"
                    }
                }, modifier = Modifier.padding(start = 8.dp)) { Text("Send") }
            }
        }
    }
}
