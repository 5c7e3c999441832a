/*
 * Reads a picked image and uploads it through the backend as an overlay for map fid, stretched
 * over the map view's current bounding box. On success it records the overlay on the undo stack,
 * redraws the overlays and shows a toast. Read and upload failures set a status message instead of
 * throwing.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

/** Upload the picked image as an overlay covering the map view's current extent, then redraw the overlays. */
internal suspend fun placeImageOverlay(
    context: Context,
    uri: Uri,
    mapView: MapView,
    backend: org.dalbelio.situationware.data.Backend,
    fid: Int,
    undoStack: androidx.compose.runtime.snapshots.SnapshotStateList<Pair<String, Int>>,
    statusDelegate: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope
) {
    // A null stream returns silently with no status, while an exception during open or read
    // reports a failure.
    val bytes = try { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return } catch (_: Exception) { statusDelegate.value = "Couldn't add overlay"; return }
    // The limit is 25 MiB (26,214,400 bytes), and larger images are rejected before any upload.
    if (bytes.size > 25 * 1024 * 1024) { statusDelegate.value = "Image too large (max 25 MB)"; return }
    try {
        // Falls back to image/png when the resolver reports no type.
        val mime = context.contentResolver.getType(uri) ?: "image/png"
        val bb = mapView.boundingBox
        val ov = backend.uploadOverlay(fid, bytes, "overlay.png", mime, bb.latSouth, bb.lonWest, bb.latNorth, bb.lonEast, 0.65)
        if (ov != null) {
            // The undo entry is tagged "overlay" with the id the backend returned.
            undoStack.add(Pair("overlay", ov.id))
            renderOverlays(scope, backend, mapView, fid)
            android.widget.Toast.makeText(context, "Image overlay placed at this view", android.widget.Toast.LENGTH_SHORT).show()
        } else statusDelegate.value = "Couldn't add overlay"
    } catch (_: Exception) { statusDelegate.value = "Couldn't add overlay" }
}
