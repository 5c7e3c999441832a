/*
 * Wraps a marker and a chosen icon entry in a no-argument function object, so one picker entry can
 * be passed straight to an onClick-style parameter. Calling it forwards the stored state holders
 * and the entry's path to changeIcon. It does no work of its own, keeps no state between calls,
 * and can be invoked any number of times.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.IconEntry
import org.dalbelio.situationware.data.Marker

class IconChangeAction(
    private val marker: Marker,
    private val entry: IconEntry,
    private val scope: CoroutineScope,
    private val backend: Backend,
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
    private val context: Context,
    private val iconPickerOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Where DefaultPinItem passes null, this passes entry.path, so the picked entry decides the
     * icon argument.
     */
    override fun invoke() {
        changeIcon(
            scope, backend, markers, mapView, canEdit, editing,
            noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, context, iconPickerOpen, marker, entry.path
        )
    }
}
