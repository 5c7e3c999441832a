package org.dalbelio.situationware.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.PolyOverlayWithIW
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.dalbelio.situationware.data.AttachmentDto
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.CreatePathRequest
import org.dalbelio.situationware.data.Formation
import org.dalbelio.situationware.data.Marker

/** Create an empty temp file in the cache (covered by the fileprovider) and return
 *  its content Uri, used by the camera/recorder capture intents. */
private fun newCaptureUri(context: Context, ext: String): Uri {
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    val file = File(dir, "cap_${System.nanoTime()}.$ext")
    // The authority must match the FileProvider declared for this package, or getUriForFile
    // throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Upload a freshly recorded photo/video for the marker under edit.  */
private fun uploadCapture(
    scope: CoroutineScope, editing: MutableState<Marker?>, context: Context,
    backend: Backend, markers: SnapshotStateList<Marker>, status: MutableState<String>,
    selected: MutableState<Formation?>, mapView: MapView,
    canEdit: MutableState<Boolean>, noteTitle: MutableState<String>, noteBody: MutableState<String>,
    zUnit: MutableState<String>, zHot: MutableState<String>, zWarm: MutableState<String>,
    zCold: MutableState<String>, zColorHot: MutableState<String>, zColorWarm: MutableState<String>,
    zColorCold: MutableState<String>, zLocked: MutableState<Boolean>,
    uri: Uri, fallbackName: String, fallbackMime: String,
) {
    // The marker is captured now, so the upload stays tied to it even if editing changes while it
    // runs.
    val mk = editing.value ?: return
    scope.launch {
        try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: run { status.value = "Couldn't read capture"; return@launch }
            // 50 * 1024 * 1024 = 52,428,800 bytes, checked after the whole capture is already in
            // memory.
            if (bytes.size > 50 * 1024 * 1024) { status.value = "File too large (max 50 MB)"; return@launch }
            val mime = context.contentResolver.getType(uri) ?: fallbackMime
            if (!backend.uploadAttachment(mk.id, bytes, fallbackName, mime)) {
                status.value = "Upload failed"; return@launch
            }
            val f = selected.value ?: return@launch
            val full = backend.api().formation(f.id)
            markers.clear(); markers.addAll(full.markers.orEmpty())
            renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody,
                zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
            // Re-point the editor at the reloaded marker so it shows the new attachment; this
            // becomes null if the marker is no longer in the formation.
            editing.value = markers.find { it.id == mk.id }
        } catch (e: Exception) { status.value = "Upload failed" }
    }
}

/** Open an attachment. Server uploads need the Bearer token, so download through the
 *  DownloadManager (auth header, notification, saved under its notes or type and id). */
private fun openAttachment(backend: Backend, context: Context, a: AttachmentDto) {
    // Server-relative "/api/" links need the token; any other URL is handed to whichever app views
    // it.
    if (a.url.startsWith("/api/")) {
        val token = backend.authToken() ?: return
        try {
            val req = DownloadManager.Request(Uri.parse(backend.absoluteUrl(a.url)))
                .addRequestHeader("Authorization", "Bearer $token")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    downloadFileName(a)
                )
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            android.widget.Toast.makeText(context, "Downloading…", android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { }
    } else {
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.url))) } catch (e: Exception) { }
    }
}

/** File name for a downloaded attachment: the last segment of its notes, or type and id. */
private fun downloadFileName(a: AttachmentDto): String {
    // Both slash kinds are stripped so only the last path segment of the notes becomes the file
    // name.
    val base = a.notes?.substringAfterLast('/')?.substringAfterLast('\\')
    // Rejecting blank, "." and ".." keeps the download from naming the Downloads folder or its
    // parent; otherwise the name is type and id, e.g. type "PHOTO", id 7 gives "photo_7".
    return base?.takeIf { it.isNotBlank() && it.trim() != "." && it.trim() != ".." }
        ?: "${a.type.lowercase()}_${a.id}"
}

/** Overlay picker result: launches the overlay upload for the selected formation. */
private fun onOverlayPicked(
    scope: CoroutineScope, selected: MutableState<Formation?>, context: Context,
    mapView: MapView, backend: Backend, undoStack: SnapshotStateList<Pair<String, Int>>,
    status: MutableState<String>, uri: Uri?,
) {
    if (uri == null) return
    val f = selected.value ?: return
    scope.launch {
        uploadOverlay(context, uri, mapView, backend, f.id, undoStack, status, scope)
    }
}

/** Persist the in-progress freehand drawing (≥2 points) as a backend path, then
 *  return to move mode. No-op for fewer points. */
private fun saveRoute(
    drawPoints: SnapshotStateList<GeoPoint>, scope: CoroutineScope,
    selected: MutableState<Formation?>, drawShape: MutableState<String>, backend: Backend,
    undoStack: SnapshotStateList<Pair<String, Int>>, mapView: MapView,
    drawColor: MutableState<String>, status: MutableState<String>,
    drawMode: MutableState<Boolean>, markersTick: MutableState<Int>,
) {
    val f = selected.value ?: return
    if (drawPoints.size < 2) return
    // For example, two points give [{"lat":1.5,"lng":2.5},{"lat":1.6,"lng":2.4}].
    val json = drawPoints.joinToString(",", "[", "]") {
        "{\"lat\":${it.latitude},\"lng\":${it.longitude}}"
    }
    // Any shape other than "area" or "box" is named "Route", but the shape string is still sent
    // unchanged.
    val name = if (drawShape.value == "area") "Area" else if (drawShape.value == "box") "Box" else "Route"
    scope.launch {
        try {
            val saved = backend.api().createPath(
                CreatePathRequest(f.id, name, json,
                    drawColor.value, 4,
                    drawShape.value))
            // Only successfully saved paths can be undone.
            undoStack.add("path" to saved.id)
        } catch (e: Exception) { status.value = "Couldn't save" }
        // This cleanup runs whether or not the save succeeded, so a failed drawing is discarded
        // too.
        drawPoints.clear()
        // Only overlays tagged "draw" are removed; saved paths drawn on the map stay.
        mapView.overlays.removeAll {
            (it is Polyline || it is Polygon) && (it as PolyOverlayWithIW).relatedObject == "draw"
        }
        drawMode.value = false
        status.value = ""
        markersTick.value++   // bump the tick so the map content is reloaded
    }
}
