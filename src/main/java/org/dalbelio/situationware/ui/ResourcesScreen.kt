/*
 * Fetches the resource list once when the screen is first composed, then shows a spinner, a
 * message, or the entries grouped under category headings. The remembered list and the loading and
 * failed flags are shared state: the launched effect fills them, and their values pick which
 * branch the scaffold draws. Tapping an entry either queues an authenticated download with the
 * system DownloadManager or hands its URL to whatever app can view it.
 */
package org.dalbelio.situationware.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.ResourceDto

/**
 * The Resources tab. Reads the unit's /api/resources, groups
 * by category, and renders links (open in browser) + documents
 * (download).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResourcesScreen(backend: Backend, onBack: () -> Unit) {
    // System back goes to the same callback as the app bar arrow, so both leave the screen the
    // same way.
    BackHandler { onBack() }
    val ctx = LocalContext.current
    // A snapshot state list, so the addAll in the effect triggers recomposition; it is kept across
    // recompositions but rebuilt when the screen leaves and re-enters composition.
    val items = remember { mutableStateListOf<ResourceDto>() }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    /** Open a resource. Link → external browser. Document → download
     *  through DownloadManager into the public Downloads folder. */
    fun open(r: ResourceDto) {
        // Exact, case-sensitive match; any other kind, including null, takes the link branch.
        if (r.kind == "Document") {
            // With no token the tap silently does nothing, and no toast is shown.
            val token = backend.authToken() ?: return
            val url = backend.currentBaseUrl.trimEnd('/') + "/api/resources/${r.id}/file"
            try {
                // DownloadManager makes the request itself, so the bearer header must be attached
                // here; the notification title falls back to the title, and the saved file name
                // falls back to "situationware-doc" when fileName is null.
                val request = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Authorization", "Bearer $token")
                    .setTitle(r.fileName ?: r.title)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, r.fileName ?: "situationware-doc")
                val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(ctx, "Downloading ${r.fileName ?: r.title}…", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any exception from building or queueing the request ends up here and shows only
                // this generic message.
                Toast.makeText(ctx, "Couldn't download", Toast.LENGTH_SHORT).show()
            }
        } else {
            // A null or blank URL makes the tap do nothing.
            val link = r.url ?: return; if (link.isBlank()) return
            // If no app can open the URI, the exception is dropped and the tap has no visible
            // effect.
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (_: Exception) {}
        }
    }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // A failed fetch leaves the list empty and says so in place of the "No resources yet" text.
        try { items.addAll(backend.api().resources()) } catch (_: Exception) { failed = true }
        // Cleared after both success and failure, so the spinner never stays up.
        loading = false
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Resources") }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") } }) }) { pad ->
        if (loading) {
            Column(Modifier.fillMaxSize().padding(pad), horizontalAlignment = Alignment.CenterHorizontally) {
                LoadingTopGap(); CircularProgressIndicator()
            }
        } else if (items.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(pad).padding(24.dp), horizontalAlignment = Alignment.Start) {
                Text(if (failed) "Couldn't load resources" else "No resources yet. Ask your Commander to add links or documents from the website.", color = Color.Gray)
            }
        } else {
            // Group by category (blank → "General"), sorted by name.
            val grouped = items.groupBy { it.category?.takeIf { c -> c.isNotBlank() } ?: "General" }.toSortedMap()
            LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 12.dp)) {
                // toSortedMap orders keys by natural String order, which is case-sensitive, so
                // "Zeta" comes before "alpha" and "General" sits alphabetically rather than first.
                grouped.forEach { (cat, list) ->
                    item {
                        Text(cat, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
                    }
                    // Within a category, entries keep the order the backend returned them in.
                    items(list) { r ->
                        Text(r.title, modifier = Modifier.fillMaxWidth().clickable { open(r) }.padding(vertical = 12.dp))
                    }
                }
            }
        }
    }
}

/** Top gap of 40dp above the loading indicator. */
@Composable
private fun LoadingTopGap() {
    Spacer(Modifier.padding(top = 40.dp))
}
