@file:JvmName("MapScreenKt")

package org.dalbelio.situationware.ui

import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

fun downloadOffline(mapView: MapView, context: android.content.Context, status: androidx.compose.runtime.MutableState<String>) {
    val cm = org.osmdroid.tileprovider.cachemanager.CacheManager(mapView)
    val bb = mapView.boundingBox
    // Cache the current zoom level and up to three levels deeper
    val zMin = mapView.zoomLevelDouble.toInt()
    // Zoom levels run from the current level down to three deeper, capped at 19. Zoom 17 gives
    // 17..19, so only three levels are cached near the cap.
    val zMax = minOf(zMin + 3, 19)
    // Any failure while counting tiles is treated as zero, which reports "Nothing to download".
    val count = try { cm.possibleTilesInArea(bb, zMin, zMax) } catch (e: Exception) { 0 }
    if (count <= 0) { status.value = "Nothing to download for this view"; return }
    // Areas over 6000 tiles are refused before any download starts.
    if (count > 6000) { status.value = "Area too large (~$count tiles) — zoom in a bit"; return }
    android.widget.Toast.makeText(context, "Downloading ~$count tiles for offline use…", android.widget.Toast.LENGTH_SHORT).show()
    cm.downloadAreaAsync(context, bb, zMin, zMax, object : org.osmdroid.tileprovider.cachemanager.CacheManager.CacheManagerCallback {
        // The count is the estimate from before the download, not the number of tiles actually
        // fetched.
        override fun onTaskComplete() { android.widget.Toast.makeText(context, "Offline area saved ($count tiles)", android.widget.Toast.LENGTH_LONG).show() }
        override fun onTaskFailed(errors: Int) { status.value = "Offline download finished with $errors errors" }
        override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {}
        override fun downloadStarted() {}
        override fun setPossibleTilesInArea(total: Int) {}
    })
}

private fun toggleMeasure(measurePoints: androidx.compose.runtime.snapshots.SnapshotStateList<GeoPoint>, mapView: MapView, measureMode: androidx.compose.runtime.MutableState<Boolean>, drawMode: androidx.compose.runtime.MutableState<Boolean>, fireMode: androidx.compose.runtime.MutableState<Boolean>, status: androidx.compose.runtime.MutableState<String>) {
    measureMode.value = !measureMode.value
    // Switching off removes only polylines tagged "measure", so drawn routes stay on the map.
    if (measureMode.value) { drawMode.value = false; fireMode.value = false } else { measurePoints.clear(); mapView.overlays.removeAll { it is org.osmdroid.views.overlay.Polyline && it.relatedObject == "measure" }; mapView.invalidate(); status.value = "" }
}

private fun toggleDraw(drawPoints: androidx.compose.runtime.snapshots.SnapshotStateList<GeoPoint>, mapView: MapView, drawMode: androidx.compose.runtime.MutableState<Boolean>, measureMode: androidx.compose.runtime.MutableState<Boolean>, fireMode: androidx.compose.runtime.MutableState<Boolean>, status: androidx.compose.runtime.MutableState<String>) {
    drawMode.value = !drawMode.value
    // Switching off removes only polylines tagged "draw".
    if (drawMode.value) { measureMode.value = false; fireMode.value = false; status.value = "Tap points; Save route when done" } else { drawPoints.clear(); mapView.overlays.removeAll { it is org.osmdroid.views.overlay.Polyline && it.relatedObject == "draw" }; mapView.invalidate(); status.value = "" }
}

private fun startToolAt(measurePoints: androidx.compose.runtime.snapshots.SnapshotStateList<GeoPoint>, drawPoints: androidx.compose.runtime.snapshots.SnapshotStateList<GeoPoint>, firePoints: androidx.compose.runtime.snapshots.SnapshotStateList<GeoPoint>, mapView: MapView, measureMode: androidx.compose.runtime.MutableState<Boolean>, drawMode: androidx.compose.runtime.MutableState<Boolean>, fireMode: androidx.compose.runtime.MutableState<Boolean>, status: androidx.compose.runtime.MutableState<String>, action: String, p: GeoPoint) {
    // All three modes are cleared first so at most one is active. An unknown action leaves every
    // mode off.
    measureMode.value = false; drawMode.value = false; fireMode.value = false
    when (action) {
        "measure" -> { measureMode.value = true; measurePoints.clear(); measurePoints.add(p); status.value = "Tap another point to measure" }
        "draw" -> { drawMode.value = true; drawPoints.clear(); drawPoints.add(p); status.value = "Tap points; Save route when done" }
        "fire" -> { fireMode.value = true; firePoints.clear(); firePoints.add(p); val m = org.osmdroid.views.overlay.Marker(mapView).apply { position = p; title = "🔥 ignition" ; setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_BOTTOM) }; mapView.overlays.add(m); mapView.invalidate() }
    }
}

private fun addAttachment(scope: kotlinx.coroutines.CoroutineScope, attUrl: androidx.compose.runtime.MutableState<String>, status: androidx.compose.runtime.MutableState<String>, backend: org.dalbelio.situationware.data.Backend, markers: androidx.compose.runtime.snapshots.SnapshotStateList<org.dalbelio.situationware.data.Marker>, selected: androidx.compose.runtime.MutableState<org.dalbelio.situationware.data.Formation?>, mapView: MapView, canEdit: androidx.compose.runtime.MutableState<Boolean>, editing: androidx.compose.runtime.MutableState<org.dalbelio.situationware.data.Marker?>, noteTitle: androidx.compose.runtime.MutableState<String>, noteBody: androidx.compose.runtime.MutableState<String>, zUnit: androidx.compose.runtime.MutableState<String>, zHot: androidx.compose.runtime.MutableState<String>, zWarm: androidx.compose.runtime.MutableState<String>, zCold: androidx.compose.runtime.MutableState<String>, zColorHot: androidx.compose.runtime.MutableState<String>, zColorWarm: androidx.compose.runtime.MutableState<String>, zColorCold: androidx.compose.runtime.MutableState<String>, zLocked: androidx.compose.runtime.MutableState<Boolean>, context: android.content.Context, markerId: Int, type: String) {
    val u = attUrl.value.trim()
    // The scheme is checked after trimming, and only http and https are accepted.
    if (u.isEmpty() || (!u.startsWith("http://") && !u.startsWith("https://"))) { status.value = "Use an http(s) URL"; return }
    scope.launch {
        // A failed reload also reports "Couldn't add link", even though the attachment may already
        // be saved.
        try {
            backend.api().addAttachment(markerId, org.dalbelio.situationware.data.AddAttachmentRequest(type, u, null))
            // The field is cleared only after the server accepts the attachment.
            attUrl.value = ""
            // Reload the formation so the new attachment shows on the marker
            val full = backend.api().formation(selected.value?.id ?: return@launch)
            markers.clear(); markers.addAll(full.markers ?: emptyList())
            renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
            // The edited marker is taken again from the reloaded list so it shows the new
            // attachment. It becomes null if the marker is gone.
            editing.value = markers.firstOrNull { it.id == markerId }
        } catch (e: Exception) { status.value = "Couldn't add link" }
    }
}
