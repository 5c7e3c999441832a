/*
 * Fills a top app bar's action row with a re-center button, a chat button and an overflow menu of
 * map, navigation and account actions. Every piece of screen state arrives as a hoisted
 * MutableState or SnapshotStateList owned by the caller, so clicks here change the caller's data
 * directly. Most menu items first set menuOpen to false and then act: they call a callback, start
 * an activity, launch a picker or start a backend coroutine. The Terrain entry opens a nested menu
 * whose choice is saved to uiPrefs and applied to the map. A second set of items is built by
 * MapScreenDropdownContent and rendered in the middle of this same menu.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.dalbelio.situationware.R
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.CreateFormationRequest
import org.dalbelio.situationware.data.Formation

/**
 * Declared on RowScope, so it can only be called inside a Row-scoped slot such as an app bar's
 * actions; most parameters are only forwarded to MapScreenDropdownContent further down.
 */
@Composable
internal fun RowScope.MapScreenTopAppBarActions(
    mapView: MapView,
    context: Context,
    onOpenChat: () -> Unit,
    myLoc: MutableState<GeoPoint?>,
    panned: MutableState<Boolean>,
    offCenterText: MutableState<String>,
    menuOpen: MutableState<Boolean>,
    formations: SnapshotStateList<Formation>,
    onOpenExercise: () -> Unit,
    onOpenResources: () -> Unit,
    undoStack: SnapshotStateList<Pair<String, Int>>,
    scope: CoroutineScope,
    backend: Backend,
    overlayPickLauncher: ManagedActivityResultLauncher<String, Uri?>,
    uiPrefs: SharedPreferences,
    onLoggedOut: () -> Unit,
    canEdit: MutableState<Boolean>,
    fireMode: MutableState<Boolean>,
    firePoints: SnapshotStateList<GeoPoint>,
    baseLayer: MutableState<String>,
    selected: MutableState<Formation?>,
    canFacilitate: MutableState<Boolean>,
    isExercise: MutableState<Boolean>,
    status: MutableState<String>,
    markersTick: MutableState<Int>,
    autoSnapSecs: MutableState<Int>,
    distUnit: MutableState<String>
) {
            IconButton(onClick = {
                // Without a known own position, fall back to centering on the user's device location
                if (myLoc.value != null) {
                    recenterToMe(myLoc, mapView, panned, offCenterText)
                } else {
                    recenterOnUser(context, mapView)
                }
            }) {
                Icon(
                    painterResource(R.drawable.ic_center_map),
                    contentDescription = "Re-center to my position"
                )
            }
            IconButton(onClick = onOpenChat) {
                Icon(painterResource(R.drawable.ic_chat), contentDescription = "Open Chat")
            }
            Box {
                // The Box anchors the DropdownMenu to this button, and both read and write the
                // shared menuOpen flag, so any code holding that state can also open or close the
                // menu.
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "Menu")
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {

                    DropdownMenuItem(
                        text = { Text("Add Formation") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_add), null) },
                        onClick = {
                            menuOpen.value = false
                            val center = mapView.boundingBox.centerWithDateLine
                            val baseName = "New Formation"
                            scope.launch {
                                // Any exception from the API call only sets the status text;
                                // formations, selection and the undo stack stay unchanged on
                                // failure.
                                try {
                                    val f = backend.api().createFormation(
                                        CreateFormationRequest(baseName, null, center.latitude, center.longitude, mapView.zoomLevelDouble.toInt()))
                                    // These three steps run in order after the server responds:
                                    // the returned Formation is appended, then selected, then
                                    // recorded for undo.
                                    formations.add(f)
                                    selected.value = f
                                    // The undo entry stores the list size after the append, so
                                    // with 3 existing formations the entry is ("add", 4).
                                    undoStack.add("add" to formations.size)
                                } catch (_: Exception) { status.value = "Couldn't add formation" }
                            }
                        }
                    )

                    DropdownMenuItem(
                        text = { Text("Exercise Mode") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_exercise), null) },
                        onClick = {
                            menuOpen.value = false
                            onOpenExercise()
                        }
                    )

                    DropdownMenuItem(
                        text = { Text("Resource Management") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_resources), null) },
                        onClick = {
                            menuOpen.value = false
                            onOpenResources()
                        }
                    )

                    Divider()
                    DropdownMenuItem(
                        text = { Text("Add Overlay (PNG/JPG/SVG)") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_add), null) },
                        onClick = { menuOpen.value = false; overlayPickLauncher.launch("image/*") }
                    )

                    Divider()
                    run {
                        // terrainMenu is remembered local state, so the submenu's open flag
                        // survives recomposition. Clicking Terrain does not set menuOpen to false,
                        // so the submenu opens while the main menu is still showing.
                        var terrainMenu by remember { mutableStateOf(false) }
                        DropdownMenuItem(
                            text = { Text("Terrain") },
                            leadingIcon = { Icon(painterResource(R.drawable.ic_map), null) },
                            onClick = { terrainMenu = true }
                        )
                        DropdownMenu(expanded = terrainMenu, onDismissRequest = { terrainMenu = false }) {
                            // The check mark compares against the value saved in preferences,
                            // falling back to "street" when nothing is saved, not against
                            // baseLayer.value; it is read again each time this submenu composes.
                            val current = uiPrefs.getString(PREF_BASE_LAYER, "street")
                            // A local composable helper, so the three layer rows share one click
                            // handler and differ only in label and stored key.
                            @Composable fun row(label: String, key: String) {
                                val mark = if (current == key) "✓ " else ""
                                DropdownMenuItem(text = { Text(mark + label) }, onClick = {
                                    terrainMenu = false
                                    uiPrefs.edit().putString(PREF_BASE_LAYER, key).apply()
                                    baseLayer.value = key
                                    applyBaseLayer(mapView, key)
                                })
                            }
                            row("Street (OSM)", "street")
                            row("Terrain (Opentopomap)", "topo")
                            row("Satellite (Esri/Carto)", "satellite")
                        }
                    }

                    DropdownMenuItem(
                        text = { Text("Profile") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_profile), null) },
                        onClick = { menuOpen.value = false; context.startActivity(Intent(context, ProfileActivity::class.java)) }
                    )
                    DropdownMenuItem(
                        text = { Text("Invite") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_invite), null) },
                        onClick = { menuOpen.value = false; context.startActivity(Intent(context, InviteActivity::class.java)) }
                    )
                    DropdownMenuItem(
                        text = { Text("Server Settings") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_settings), null) },
                        onClick = { menuOpen.value = false; context.startActivity(Intent(context, ServerSettingsActivity::class.java)) }
                    )

                    Divider()
                    // The map menu's own items, in the same overflow menu.
                    MapScreenDropdownContent(mapView, formations, onOpenExercise, onOpenResources, undoStack, scope, backend, overlayPickLauncher,
                        context, uiPrefs, onLoggedOut, canEdit, fireMode, firePoints, menuOpen, baseLayer, selected, canFacilitate, isExercise,
                        status, markersTick, autoSnapSecs, distUnit)()

                    Divider()
                    DropdownMenuItem(
                        text = { Text("Log out") },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_logout), null) },
                        onClick = {
                            menuOpen.value = false
                            onLoggedOut()
                        }
                    )
                }
            }

}
