/*
 * Builds the entries of the map screen's dropdown menu as a composable invoked like a function.
 * All state it reads and writes is owned by the caller and passed in as Compose MutableState or
 * SnapshotStateList values, so every click is seen at once by the rest of the map screen. Each
 * entry's onClick changes that shared state, calls one of the caller's callbacks, or starts
 * backend work in the given coroutine scope. Most entries also close the menu by setting menuOpen
 * to false. Some entries appear only when canEdit or canFacilitate is true.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.Formation

internal class MapScreenDropdownContent(
    private val mapView: MapView,
    private val formations: SnapshotStateList<Formation>,
    private val onOpenExercise: () -> Unit,
    private val onOpenResources: () -> Unit,
    private val undoStack: SnapshotStateList<Pair<String, Int>>,
    private val scope: CoroutineScope,
    private val backend: Backend,
    private val overlayPickLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val uiPrefs: SharedPreferences,
    private val onLoggedOut: () -> Unit,
    private val canEditState: MutableState<Boolean>,
    private val fireModeState: MutableState<Boolean>,
    private val firePoints: SnapshotStateList<GeoPoint>,
    private val menuOpenState: MutableState<Boolean>,
    private val baseLayerState: MutableState<String>,
    private val selectedState: MutableState<Formation?>,
    private val canFacilitateState: MutableState<Boolean>,
    private val isExerciseState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val markersTickState: MutableState<Int>,
    private val autoSnapSecsState: MutableState<Int>,
    private val distUnitState: MutableState<String>
) {
    /**
     * These delegates read and write the passed-in states' values, so reads inside invoke are
     * tracked for recomposition. The val ones can only be read here, but the caller can still
     * change them.
     */
    private val canEdit by canEditState
    private var fireMode by fireModeState
    private var menuOpen by menuOpenState
    private var baseLayer by baseLayerState
    private var selected by selectedState
    private val canFacilitate by canFacilitateState
    private val isExercise by isExerciseState
    private var autoSnapSecs by autoSnapSecsState
    private var distUnit by distUnitState

    @Composable
    operator fun invoke() {
        if (canEdit) {
            // Each toggle clears the collected perimeter points and removes every Polygon overlay
            // from the map, so a new perimeter starts from nothing whether fire mode turns on or
            // off.
            DropdownMenuItem(
                text = {
                    val prefix = if (fireMode) "✓ " else ""
                    Text(prefix + "Dispatch to fire team (tap perim)")
                },
                onClick = {
                    fireMode = !fireMode
                    firePoints.clear()
                    mapView.overlays.removeAll { it is Polygon }
                    mapView.invalidate()
                    menuOpen = false
                }
            )
        }
        // The key stored in baseLayer is the same one passed to applyBaseLayer, so the saved
        // choice and the shown tiles match. The same holds for the next two entries.
        DropdownMenuItem(
            text = { Text("Street map") },
            onClick = {
                baseLayer = "street"
                applyBaseLayer(mapView, "street")
                menuOpen = false
            }
        )
        DropdownMenuItem(
            text = { Text("Satellite") },
            onClick = {
                baseLayer = "satellite"
                applyBaseLayer(mapView, "satellite")
                menuOpen = false
            }
        )
        DropdownMenuItem(
            text = { Text("Topographic") },
            onClick = {
                baseLayer = "topo"
                applyBaseLayer(mapView, "topo")
                menuOpen = false
            }
        )
        // There is one entry per formation. Picking one sets selected, whose id the GPS-anchor
        // entry below depends on.
        formations.forEach { f ->
            DropdownMenuItem(
                text = { Text(f.title) },
                onClick = {
                    selected = f
                    menuOpen = false
                }
            )
        }
        if (canFacilitate) {
            DropdownMenuItem(
                text = {
                    Text(if (isExercise) "Exercise running" else "🏋️ Exercise control")
                },
                onClick = {
                    menuOpen = false
                    onOpenExercise()
                }
            )
        }
        DropdownMenuItem(
            text = { Text("Resources") },
            onClick = {
                menuOpen = false
                onOpenResources()
            }
        )
        if (canEdit) {
            // Disabled while the undo stack is empty. undoLast gets the stack along with the
            // scope, status, backend, map and marker-tick state.
            DropdownMenuItem(
                text = { Text("Undo last change") },
                enabled = !undoStack.isEmpty(),
                onClick = {
                    menuOpen = false
                    undoLast(undoStack, scope, statusState, backend, mapView, markersTickState)
                }
            )
        }
        if (canEdit) {
            // Opens the system content picker filtered to images. The picked Uri goes to the
            // launcher's callback, which the caller owns.
            DropdownMenuItem(
                text = { Text("Load overlay image") },
                onClick = {
                    menuOpen = false
                    overlayPickLauncher.launch("image/*")
                }
            )
        }
        if (canEdit) {
            // Does nothing when no formation is selected.
            DropdownMenuItem(
                text = { Text("Use coordinate picks (Map Setup: Add GPS pair → Apply affine → Load GPS anchors)") },
                onClick = {
                    menuOpen = false
                    val fid = selected?.id
                    if (fid != null) {
                        scope.launch {
                            // If the fetch or the apply throws, the map keeps its current anchors
                            // and the status says so.
                            runCatching {
                                val anchors = backend.listGpsAnchors(fid)
                                // Both lists are mapped from the same anchor list, so each screen
                                // point sx,sy pairs by index with its geographic point gx,gy.
                                mapView.applyGpsAnchorsFromServer(anchors.map { it.sx to it.sy }, anchors.map { it.gx to it.gy })
                                // Runs only after the anchors were applied without throwing.
                                GpsHintOverlay.setTpsAvailable(false)
                                mapView.invalidate()
                            }.onFailure { statusState.value = "Couldn't load GPS anchors" }
                        }
                    }
                }
            )
        }
        DropdownMenuItem(
            text = { Text("Wi-Fi: save offline map cache") },
            onClick = {
                menuOpen = false
                downloadOffline(mapView, context, statusState)
            }
        )
        // The menu stays open, so repeated taps step through the values in place.
        DropdownMenuItem(
            text = {
                val label = if (autoSnapSecs == 0) "off"
                        else "${autoSnapSecs}s"
                Text("Auto re-center: $label")
            },
            onClick = {
                val opts = listOf(0, 30, 60, 180, 300, 600)
                val cur = opts.indexOf(autoSnapSecs)
                // An unknown stored value continues the cycle as if it were 60s
                autoSnapSecs = opts[((if (cur < 0) 2 else cur) + 1) % opts.size]
                uiPrefs.edit().putInt("autoSnap", autoSnapSecs).apply()
            }
        )
        // Any stored value other than "km" switches to "km", so only "km" and "mi" can come out of
        // a tap. The choice is saved under "distUnit", and the menu stays open.
        DropdownMenuItem(
            text = { Text("Units: $distUnit") },
            onClick = {
                distUnit = if (distUnit == "km") "mi" else "km"
                uiPrefs.edit().putString("distUnit", distUnit).apply()
            }
        )
        // The menu closes first. onLoggedOut runs only after backend.logout returns inside the
        // coroutine.
        DropdownMenuItem(
            text = { Text("Log out") },
            onClick = {
                menuOpen = false
                scope.launch {
                    backend.logout()
                    onLoggedOut()
                }
            }
        )
    }
}
