/*
 * Draws one fixed-size tappable cell with the standard place icon inside a lazy list, and sends a
 * tap to changeIcon with a null icon path. The class reads and writes none of its inputs: it holds
 * the coroutine scope, backend, map view, marker list and shared editor state objects only to pass
 * them on in that call. Because each state is a MutableState reference supplied by the caller,
 * changeIcon receives the same objects the rest of the screen holds.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.Marker

/**
 * The inputs exist only to be forwarded, so any change to changeIcon's parameter order must be
 * matched in the argument list below; nine of them are MutableState<String>, so a swapped pair
 * would still compile.
 */
class DefaultPinItem(
    private val scope: CoroutineScope,
    private val backend: Backend,
    private val mapView: MapView,
    private val context: Context,
    private val marker: Marker,
    private val markers: SnapshotStateList<Marker>,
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
    private val iconPickerOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier.size(40.dp).clickable {
                // The null last argument is the only difference from IconChangeAction, which
                // passes a picked entry's path in the same position.
                changeIcon(
                    scope, backend, markers, mapView, canEdit, editing,
                    noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, context, iconPickerOpen, marker, null)
            },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Place, "Default pin") }
    }
}
