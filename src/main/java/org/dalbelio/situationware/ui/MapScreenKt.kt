package org.dalbelio.situationware.ui

import android.content.SharedPreferences
import android.location.LocationListener
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.dalbelio.situationware.data.Formation
import org.dalbelio.situationware.data.SituationHubClient

/**
 * Each property here only forwards to the value of its matching Delegate holder and keeps no state
 * of its own; a private setter means it can be set only from within this file.
 */
internal var selected: Formation
    get() = selectedDelegate.value
    set(value) { selectedDelegate.value = value }
internal var canEdit: Boolean
    get() = canEditDelegate.value
    private set(value) { canEditDelegate.value = value }
internal var menuOpen: Boolean
    get() = menuOpenDelegate.value
    set(value) { menuOpenDelegate.value = value }
internal var status: String
    get() = statusDelegate.value
    set(value) { statusDelegate.value = value }
internal var selectedIconUrl: String
    get() = selectedIconUrlDelegate.value
    set(value) { selectedIconUrlDelegate.value = value }
internal var iconSearch: String
    get() = iconSearchDelegate.value
    set(value) { iconSearchDelegate.value = value }
internal var editing: org.dalbelio.situationware.data.Marker?
    get() = editingDelegate.value
    set(value) { editingDelegate.value = value }
internal var noteTitle: String
    get() = noteTitleDelegate.value
    private set(value) { noteTitleDelegate.value = value }
internal var noteBody: String
    get() = noteBodyDelegate.value
    private set(value) { noteBodyDelegate.value = value }
internal var zHot: String
    get() = zHotDelegate.value
    private set(value) { zHotDelegate.value = value }
internal var zWarm: String
    get() = zWarmDelegate.value
    private set(value) { zWarmDelegate.value = value }
internal var zCold: String
    get() = zColdDelegate.value
    private set(value) { zColdDelegate.value = value }
internal var zUnit: String
    get() = zUnitDelegate.value
    private set(value) { zUnitDelegate.value = value }
internal var zColorHot: String
    get() = zColorHotDelegate.value
    private set(value) { zColorHotDelegate.value = value }
internal var zColorWarm: String
    get() = zColorWarmDelegate.value
    private set(value) { zColorWarmDelegate.value = value }
internal var zColorCold: String
    get() = zColorColdDelegate.value
    private set(value) { zColorColdDelegate.value = value }
internal var zLocked: Boolean
    get() = zLockedDelegate.value
    private set(value) { zLockedDelegate.value = value }
internal var iconPickerOpen: Boolean
    get() = iconPickerOpenDelegate.value
    private set(value) { iconPickerOpenDelegate.value = value }
internal var iconPickerSearch: String
    get() = iconPickerSearchDelegate.value
    private set(value) { iconPickerSearchDelegate.value = value }

internal var editingPathId: Int?
    get() = editingPathIdDelegate.value
    set(value) { editingPathIdDelegate.value = value }

private var pathColor: String
    get() = pathColorDelegate.value
    private set(value) { pathColorDelegate.value = value }
private var pathWidth: Int
    get() = pathWidthDelegate.value
    private set(value) { pathWidthDelegate.value = value }

internal var fireMode: Boolean
    get() = fireModeDelegate.value
    set(value) { fireModeDelegate.value = value }
internal var showFireParams: Boolean
    get() = showFireParamsDelegate.value
    set(value) { showFireParamsDelegate.value = value }
private var windDir: String
    get() = windDirDelegate.value
    private set(value) { windDirDelegate.value = value }
private var windSpeed: String
    get() = windSpeedDelegate.value
    private set(value) { windSpeedDelegate.value = value }
internal var windUnit: String
    get() = windUnitDelegate.value
    private set(value) { windUnitDelegate.value = value }
private var spread: String
    get() = spreadDelegate.value
    private set(value) { spreadDelegate.value = value }
private var hours: String
    get() = hoursDelegate.value
    private set(value) { hoursDelegate.value = value }
private var fireInterval: Int
    get() = fireIntervalDelegate.value
    set(value) { fireIntervalDelegate.value = value }

internal var hub: SituationHubClient
    get() = hubDelegate.value
    set(value) { hubDelegate.value = value }


internal var myPin: Marker?
    get() = myPinDelegate.value
    private set(value) { myPinDelegate.value = value }

internal var myName: String
    get() = myNameDelegate.value
    set(value) { myNameDelegate.value = value }
internal var myTeamId: String
    get() = myTeamIdDelegate.value
    set(value) { myTeamIdDelegate.value = value }
internal var joinedFormation: Int
    get() = joinedFormationDelegate.value
    private set(value) { joinedFormationDelegate.value = value }

internal var markersTick: Int
    get() = markersTickDelegate.value
    set(value) { markersTickDelegate.value = value }

internal var locListener: LocationListener?
    get() = locListenerDelegate.value
    private set(value) { locListenerDelegate.value = value }

internal var centeredOnUser: Boolean
    get() = centeredOnUserDelegate.value
    set(value) { centeredOnUserDelegate.value = value }

internal var baseLayer: String
    get() = baseLayerDelegate.value
    set(value) { baseLayerDelegate.value = value }
internal var layerMenuOpen: Boolean
    get() = layerMenuOpenDelegate.value
    private set(value) { layerMenuOpenDelegate.value = value }

internal var measureMode: Boolean
    get() = measureModeDelegate.value
    private set(value) { measureModeDelegate.value = value }
private var drawMode: Boolean
    get() = drawModeDelegate.value
    set(value) { drawModeDelegate.value = value }
internal var drawShape: String
    get() = drawShapeDelegate.value
    private set(value) { drawShapeDelegate.value = value }
internal var drawColor: String
    get() = drawColorDelegate.value
    private set(value) { drawColorDelegate.value = value }

private var fireColor: String
    get() = fireColorDelegate.value
    private set(value) { fireColorDelegate.value = value }

private var showColorPicker: Boolean
    get() = showColorPickerDelegate.value
    private set(value) { showColorPickerDelegate.value = value }
/**
 * pickColor reads this as "fire", "path", "zhot", "zwarm" or "zcold"; any other value, including
 * an empty one, sends the pick to the draw colour.
 */
private var colorTarget: String
    get() = colorTargetDelegate.value
    private set(value) { colorTargetDelegate.value = value }

// Applies the picked colour to the current target, keeps the six most recent colours and closes the picker.
private fun pickColor(recentColors: SnapshotStateList<String>, colorPrefs: SharedPreferences, colorTargetDelegate: MutableState<String>, fireColorDelegate: MutableState<String>, zColorHotDelegate: MutableState<String>, zColorWarmDelegate: MutableState<String>, zColorColdDelegate: MutableState<String>, pathColorDelegate: MutableState<String>, drawColorDelegate: MutableState<String>, showColorPickerDelegate: MutableState<Boolean>, hex: String) {
    // The draw colour is the fallback, so a mistyped target changes the draw colour and no other.
    when (colorTargetDelegate.value) {
        "fire" -> fireColorDelegate.value = hex
        "path" -> pathColorDelegate.value = hex
        "zhot" -> zColorHotDelegate.value = hex
        "zwarm" -> zColorWarmDelegate.value = hex
        "zcold" -> zColorColdDelegate.value = hex
        else -> drawColorDelegate.value = hex
    }
    // Removing first keeps a colour from appearing twice, so re-picking moves it to the front. The
    // list stays newest-first and holds at most six entries, with the oldest dropped from the end.
    recentColors.remove(hex); recentColors.add(0, hex); while (recentColors.size > 6) recentColors.removeAt(recentColors.size - 1)
    // The list is saved as one comma-joined string under "recent", so whatever reads it back must
    // split on commas. apply() writes in the background and does not report failure.
    colorPrefs.edit().putString("recent", recentColors.joinToString(",")).apply()
    // The picker closes only after the colour is applied and the list saved.
    showColorPickerDelegate.value = false
}
/**
 * Returns the four corners of the box with a and b as opposite corners, going round the edge with
 * no corner repeated. For example, a=(10,20) and b=(12,24) give (10,20), (10,24), (12,24),
 * (12,20). New points are built from latitude and longitude only, so altitude is dropped and the
 * caller's points are not reused.
 */
internal fun boxCorners(a: GeoPoint, b: GeoPoint): List<GeoPoint> =
    listOf(GeoPoint(a.latitude, a.longitude), GeoPoint(a.latitude, b.longitude), GeoPoint(b.latitude, b.longitude), GeoPoint(b.latitude, a.longitude))

// Zone distances are entered in a user unit; convert to metres and back.
internal fun zoneToMeters(v: Double, u: String): Double = when (u) {
    "Feet" -> v * 0.3048
    "Yards" -> v * 0.9144
    "KM" -> v * 1000.0
    "Miles" -> v * 1609.344
    else -> v
}
/**
 * This is the inverse of zoneToMeters for the same unit, so 100 Feet becomes 30.48 m and comes
 * back as 100. As in zoneToMeters, any unit not listed, metres included, passes the value through
 * unchanged.
 */
private fun zoneFromMeters(m: Double, u: String): Double = when (u) {
    "Feet" -> m / 0.3048
    "Yards" -> m / 0.9144
    "KM" -> m / 1000.0
    "Miles" -> m / 1609.344
    else -> m
}
