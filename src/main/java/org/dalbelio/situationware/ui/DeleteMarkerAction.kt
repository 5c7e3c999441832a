/*
 * Removes one marker in a suspend sequence: it records the deletion with the backend first, then
 * updates the in-memory list and the map, then clears the editor selection. Callers must start run
 * from a coroutine because it suspends on the backend call. If that call throws, run stops there
 * and the local list, the map and the editor stay unchanged.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.Marker

class DeleteMarkerAction(
    private val backend: Backend,
    private val marker: Marker,
    private val markers: SnapshotStateList<Marker>,
    private val mapView: MapView,
    private val canEdit: MutableState<Boolean>,
    private val editing: MutableState<Marker?>,
    private val noteTitle: MutableState<String>,
    private val noteBody: MutableState<String>,
    private val zUnit: MutableState<String>,
    private val zHot: MutableState<String>,
    private val zWarm: MutableState<String>,
    private val zCold: MutableState<String>,
    private val zColorHot: MutableState<String>,
    private val zColorWarm: MutableState<String>,
    private val zColorCold: MutableState<String>,
    private val zLocked: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    // Queues the deletion, drops the marker locally, redraws the map and closes the editor.
    suspend fun run() {
        backend.deleteMarkerQueued(marker.id)
        // Matches by id rather than by identity, so every entry with this id is dropped, even a
        // copy that differs in other fields.
        markers.removeAll { it.id == marker.id }
        // Redraws after the removal so the deleted marker is not drawn again.
        renderMarkers(
            mapView, markers, canEdit, editing,
            noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context
        )
        editing.value = null
    }
}
