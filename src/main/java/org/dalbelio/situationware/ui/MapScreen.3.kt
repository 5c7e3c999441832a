package org.dalbelio.situationware.ui

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.Marker
import org.dalbelio.situationware.data.UpdateMarkerRequest

// Sends the new icon to the backend, updates the local copy and redraws; the icon picker closes either way.
internal fun changeIcon(
    scope: CoroutineScope,
    backend: Backend,
    markers: SnapshotStateList<Marker>,
    mapView: MapView,
    canEditDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Marker?>,
    noteTitleDelegate: MutableState<String>,
    noteBodyDelegate: MutableState<String>,
    zUnitDelegate: MutableState<String>,
    zHotDelegate: MutableState<String>,
    zWarmDelegate: MutableState<String>,
    zColdDelegate: MutableState<String>,
    zColorHotDelegate: MutableState<String>,
    zColorWarmDelegate: MutableState<String>,
    zColorColdDelegate: MutableState<String>,
    zLockedDelegate: MutableState<Boolean>,
    context: Context,
    iconPickerOpenDelegate: MutableState<Boolean>,
    m: Marker,
    url: String?
) {
    scope.launch {
        try {
            // A null url is sent to the backend as an empty string, while the local copy keeps
            // null.
            backend.updateMarkerQueued(m.id, UpdateMarkerRequest(iconUrl = url ?: ""))
            val idx = markers.indexOfFirst { it.id == m.id }
            // idx is -1 when the marker left the list while the request ran; then only the redraw
            // happens.
            if (idx >= 0) {
                markers[idx] = markers[idx].copy(iconUrl = url)
            }
            renderMarkers(
                mapView, markers, canEditDelegate, editingDelegate, noteTitleDelegate, noteBodyDelegate,
                zUnitDelegate, zHotDelegate, zWarmDelegate, zColdDelegate, zColorHotDelegate,
                zColorWarmDelegate, zColorColdDelegate, zLockedDelegate, scope, backend, context
            )
        } catch (e: Exception) {
        }
        // This sits outside the try, so the picker also closes when the update or redraw throws.
        iconPickerOpenDelegate.value = false
    }
}

// Moves the marker to the last known network (or else GPS) position.
private fun moveMarkerHere(
    context: Context,
    scope: CoroutineScope,
    statusDelegate: MutableState<String>,
    backend: Backend,
    markers: SnapshotStateList<Marker>,
    mapView: MapView,
    canEditDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<Marker?>,
    noteTitleDelegate: MutableState<String>,
    noteBodyDelegate: MutableState<String>,
    zUnitDelegate: MutableState<String>,
    zHotDelegate: MutableState<String>,
    zWarmDelegate: MutableState<String>,
    zColdDelegate: MutableState<String>,
    zColorHotDelegate: MutableState<String>,
    zColorWarmDelegate: MutableState<String>,
    zColorColdDelegate: MutableState<String>,
    zLockedDelegate: MutableState<Boolean>,
    m: Marker
) {
    val lm = context.getSystemService("location") as? LocationManager
    var loc: Location? = null
    try {
        // GPS is asked only when the network provider has no fix. A missing location permission
        // throws SecurityException and leaves loc null.
        loc = lm?.getLastKnownLocation("network") ?: lm?.getLastKnownLocation("gps")
    } catch (e: SecurityException) {
    }
    if (loc == null) {
        statusDelegate.value = "Location unavailable"
        return
    }
    // Copies the position into a non-null val for the coroutine to capture.
    val here: Location = loc
    scope.launch {
        try {
            backend.updateMarkerQueued(m.id, UpdateMarkerRequest(here.latitude, here.longitude))
            val idx = markers.indexOfFirst { it.id == m.id }
            if (idx >= 0) {
                markers[idx] = markers[idx].copy(lat = here.latitude, lon = here.longitude)
            }
            renderMarkers(
                mapView, markers, canEditDelegate, editingDelegate, noteTitleDelegate, noteBodyDelegate,
                zUnitDelegate, zHotDelegate, zWarmDelegate, zColdDelegate, zColorHotDelegate,
                zColorWarmDelegate, zColorColdDelegate, zLockedDelegate, scope, backend, context
            )
        } catch (e: Exception) {
        }
        // Runs after the try, so editing ends whether or not the move succeeded.
        editingDelegate.value = null
    }
}

// Deletes the most recently created item on the backend and triggers a redraw.
internal fun undoLast(
    undoStack: SnapshotStateList<Pair<String, Int>>,
    scope: CoroutineScope,
    statusDelegate: MutableState<String>,
    backend: Backend,
    mapView: MapView,
    markersTickDelegate: MutableState<Int>
) {
    if (undoStack.isEmpty()) {
        statusDelegate.value = "Nothing to undo"
        return
    }
    // Entries are undone newest first. The entry leaves the stack before the delete runs, so a
    // failed delete is not retried.
    val (type, id) = undoStack.removeAt(undoStack.size - 1)
    scope.launch {
        try {
            // An unknown type sends no request but still clears overlays and bumps the tick.
            when (type) {
                "marker" -> backend.api().deleteMarker(id)
                "path" -> backend.deletePath(id)
                "overlay" -> backend.deleteOverlay(id)
            }
        } catch (e: Exception) {
        }
        // Removes every GroundOverlay, not only the undone one. The tick increment below is what
        // signals the redraw.
        mapView.overlays.removeAll { it is GroundOverlay }
        markersTickDelegate.value = markersTickDelegate.value + 1
    }
}

private fun getPendingCaptureUri(pendingCaptureUriDelegate: MutableState<Uri?>): Uri? {
    return pendingCaptureUriDelegate.value
}

private fun setPendingCaptureUri(pendingCaptureUriDelegate: MutableState<Uri?>, uri: Uri?) {
    pendingCaptureUriDelegate.value = uri
}
