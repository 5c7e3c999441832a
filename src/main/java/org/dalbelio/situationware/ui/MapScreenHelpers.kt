/*
 * Shared state and helpers for the map screen. Each top-level property forwards to a MutableState
 * holder that MapScreen assigns, so the screen and these functions read and write one store, and
 * an accessor used before its holder is assigned throws. The helpers take their state as explicit
 * MutableState arguments. They recentre on the last fix, load a marker into the editor with radii
 * in its own unit, format the centre as MGRS or decimal and fit image overlays to GPS anchors by
 * least squares. They also convert zone units, cache tiles for offline use, switch the measure,
 * draw and fire tools so at most one is on, and attach links to markers.
 */
package org.dalbelio.situationware.ui

import android.content.Context
import android.content.SharedPreferences
import android.location.LocationListener
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mil.nga.grid.features.Point
import mil.nga.mgrs.MGRS
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.Formation
import org.dalbelio.situationware.data.SituationHubClient
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Each property here only forwards to the value of its matching Delegate holder and keeps no state
 * of its own; a private setter means it can be set only from within this file.
 */
internal var selected: Formation?
    get() = selectedDelegate.value
    set(value) { selectedDelegate.value = value }
internal var canEdit: Boolean
    get() = canEditDelegate.value
    private set(value) { canEditDelegate.value = value }
internal var menuOpen: Boolean
    get() = menuOpenDelegate.value
    set(value) { menuOpenDelegate.value = value }
/**
 * This is the top-level accessor; the helpers below that take a status parameter write to the
 * holder they are given, since the parameter shadows this name.
 */
internal var status: String
    get() = statusDelegate.value
    set(value) { statusDelegate.value = value }
internal var selectedIconUrl: String
    get() = selectedIconUrlDelegate.value
    set(value) { selectedIconUrlDelegate.value = value }
internal var iconSearch: String
    get() = iconSearchDelegate.value
    set(value) { iconSearchDelegate.value = value }
/**
 * This is the data-layer marker, written with its full name because Marker alone in this file
 * means the osmdroid overlay marker, as in myPin.
 */
internal var editing: org.dalbelio.situationware.data.Marker?
    get() = editingDelegate.value
    set(value) { editingDelegate.value = value }
internal var noteTitle: String
    get() = noteTitleDelegate.value
    private set(value) { noteTitleDelegate.value = value }
internal var noteBody: String
    get() = noteBodyDelegate.value
    private set(value) { noteBodyDelegate.value = value }
/**
 * Zone radii are held as strings in the unit named by zUnit, not in metres; openNotes fills
 * holders like these from metres through zoneFromMeters.
 */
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

/**
 * pathColor and pathWidth are private to this file; pickColor reaches the colour only through its
 * holder, when the colour target is "path".
 */
private var pathColor: String
    get() = pathColorDelegate.value
    private set(value) { pathColorDelegate.value = value }
private var pathWidth: Int
    get() = pathWidthDelegate.value
    private set(value) { pathWidthDelegate.value = value }

/**
 * fireMode is one of three tool flags with measureMode and drawMode; toggleMeasure, toggleDraw and
 * startToolAt keep at most one of them on.
 */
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

/**
 * hub is null until a client is assigned, and as a top-level accessor it is a single slot for the
 * whole process.
 */
internal var hub: SituationHubClient?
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
internal var joinedFormation: Int?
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

// The map screen's state holders: MapScreen points each at its own remembered state, and the
// accessors above and the helpers below share it.
internal lateinit var selectedDelegate: MutableState<Formation?>
/**
 * These are lateinit with no initial value, so reading any accessor above before MapScreen assigns
 * its holder throws UninitializedPropertyAccessException. Each holder is one slot for the whole
 * process, so the screen that assigned it last is the one every accessor reads and writes.
 */
internal lateinit var canEditDelegate: MutableState<Boolean>
internal lateinit var menuOpenDelegate: MutableState<Boolean>
internal lateinit var statusDelegate: MutableState<String>
internal lateinit var selectedIconUrlDelegate: MutableState<String>
internal lateinit var iconSearchDelegate: MutableState<String>
internal lateinit var editingDelegate: MutableState<org.dalbelio.situationware.data.Marker?>
internal lateinit var noteTitleDelegate: MutableState<String>
internal lateinit var noteBodyDelegate: MutableState<String>
internal lateinit var zHotDelegate: MutableState<String>
internal lateinit var zWarmDelegate: MutableState<String>
internal lateinit var zColdDelegate: MutableState<String>
internal lateinit var zUnitDelegate: MutableState<String>
internal lateinit var zColorHotDelegate: MutableState<String>
internal lateinit var zColorWarmDelegate: MutableState<String>
internal lateinit var zColorColdDelegate: MutableState<String>
internal lateinit var zLockedDelegate: MutableState<Boolean>
internal lateinit var iconPickerOpenDelegate: MutableState<Boolean>
internal lateinit var iconPickerSearchDelegate: MutableState<String>
internal lateinit var editingPathIdDelegate: MutableState<Int?>
internal lateinit var pathColorDelegate: MutableState<String>
internal lateinit var pathWidthDelegate: MutableState<Int>
internal lateinit var fireModeDelegate: MutableState<Boolean>
internal lateinit var showFireParamsDelegate: MutableState<Boolean>
internal lateinit var windDirDelegate: MutableState<String>
internal lateinit var windSpeedDelegate: MutableState<String>
internal lateinit var windUnitDelegate: MutableState<String>
internal lateinit var spreadDelegate: MutableState<String>
internal lateinit var hoursDelegate: MutableState<String>
internal lateinit var fireIntervalDelegate: MutableState<Int>
internal lateinit var hubDelegate: MutableState<SituationHubClient?>
internal lateinit var myPinDelegate: MutableState<Marker?>
internal lateinit var myNameDelegate: MutableState<String>
internal lateinit var myTeamIdDelegate: MutableState<String>
internal lateinit var joinedFormationDelegate: MutableState<Int?>
internal lateinit var markersTickDelegate: MutableState<Int>
internal lateinit var locListenerDelegate: MutableState<LocationListener?>
internal lateinit var centeredOnUserDelegate: MutableState<Boolean>
internal lateinit var baseLayerDelegate: MutableState<String>
internal lateinit var layerMenuOpenDelegate: MutableState<Boolean>
internal lateinit var measureModeDelegate: MutableState<Boolean>
internal lateinit var drawModeDelegate: MutableState<Boolean>
internal lateinit var drawShapeDelegate: MutableState<String>
internal lateinit var drawColorDelegate: MutableState<String>
internal lateinit var fireColorDelegate: MutableState<String>
internal lateinit var showColorPickerDelegate: MutableState<Boolean>
internal lateinit var colorTargetDelegate: MutableState<String>

/** uiPrefs key of the chosen base layer ("street", "satellite" or "topo"). */
internal const val PREF_BASE_LAYER = "baseLayer"

// Animates back to my last fix and ends the off-centre state.
internal fun recenterToMe(myLoc: MutableState<GeoPoint?>, mapView: MapView, panned: MutableState<Boolean>, offCenterText: MutableState<String>) {
    // With no fix yet the function returns at once, leaving the panned flag and the off-centre
    // text untouched.
    val me = myLoc.value ?: return
    mapView.controller.animateTo(me)
    // Both are cleared once the animation has started, so the view is no longer marked as moved
    // away from the user.
    panned.value = false
    offCenterText.value = ""
}

// Opens the marker editor on m, with its zone radii shown in the marker's own unit.
internal fun openNotes(editing: MutableState<org.dalbelio.situationware.data.Marker?>, noteTitle: MutableState<String>, noteBody: MutableState<String>, zUnit: MutableState<String>, zHot: MutableState<String>, zWarm: MutableState<String>, zCold: MutableState<String>, zColorHot: MutableState<String>, zColorWarm: MutableState<String>, zColorCold: MutableState<String>, zLocked: MutableState<Boolean>, m: org.dalbelio.situationware.data.Marker) {
    // Radii are stored in metres and shown in the marker's unit with up to two decimals. 30.48 m
    // in Feet formats as "100.00", which trimming turns into "100"; 1500 m in KM gives "1.50" and
    // then "1.5". Locale.US keeps the decimal point a dot, so the zero trim always stops at the
    // dot.
    val shown = { meters: Double -> String.format(Locale.US, "%.2f", zoneFromMeters(meters, m.radiusUnit)).trimEnd('0').trimEnd('.') }
    editing.value = m
    // Null notes open as an empty body.
    noteTitle.value = m.title; noteBody.value = m.notes ?: ""
    zUnit.value = m.radiusUnit
    zHot.value = shown(m.radiusHot); zWarm.value = shown(m.radiusWarm); zCold.value = shown(m.radiusCold)
    zColorHot.value = m.colorHot; zColorWarm.value = m.colorWarm; zColorCold.value = m.colorCold
    zLocked.value = m.isLocked
}

// Writes the map centre in the member's format: MGRS for "mgrs", else decimal latitude, longitude.
internal fun updateCoordinates(mapView: MapView, coordFmt: MutableState<String>, centerCoord: MutableState<String>) {
    // mapCenter is read at call time, so only a new call refreshes the text after a pan or zoom.
    val c = mapView.mapCenter
    // Point.point takes longitude first, while the decimal form prints latitude first with five
    // places: latitude 1.5 and longitude 2.25 give "1.50000, 2.25000". Any format other than
    // "mgrs" gets the decimal form.
    centerCoord.value = if (coordFmt.value == "mgrs") MGRS.from(Point.point(c.longitude, c.latitude)).toString()
        else String.format(Locale.US, "%.5f, %.5f", c.latitude, c.longitude)
}

/**
 * Places the image overlays through the affine transform fitted (least squares) to the anchors:
 * image point src[i] = (sx, sy) maps to gps[i] = (longitude, latitude). Fewer than three anchors
 * change nothing.
 */
internal fun MapView.applyGpsAnchorsFromServer(src: List<Pair<Double, Double>>, gps: List<Pair<Double, Double>>) {
    // Three anchors is the least that fixes the six affine coefficients. Entries in gps beyond
    // src.size are ignored, and a shorter gps list changes nothing.
    if (src.size < 3 || gps.size < src.size) return
    // Normal equations: (A^T A) p = A^T b with rows (sx, sy, 1), once for longitude and once for latitude.
    val ata = Array(3) { DoubleArray(3) }
    val atx = DoubleArray(3); val aty = DoubleArray(3)
    // Each anchor adds row times row to AᵀA and adds row times its longitude or latitude to the
    // matching right-hand side, so both fits share one AᵀA.
    src.forEachIndexed { i, (x, y) ->
        val row = doubleArrayOf(x, y, 1.0)
        for (r in 0..2) { for (c in 0..2) ata[r][c] += row[r] * row[c]; atx[r] += row[r] * gps[i].first; aty[r] += row[r] * gps[i].second }
    }
    // If either solve fails, every overlay stays where it was. With exactly three non-collinear
    // anchors the fit passes through them: (0,0) to (10,20), (100,0) to (11,20) and (0,100) to
    // (10,19) give longitude 10 + 0.01x and latitude 20 − 0.01y.
    val lon = solve3(ata, atx) ?: return
    val lat = solve3(ata, aty) ?: return
    // GeoPoint takes latitude first, so the lat coefficients lead here although the anchors store
    // longitude first.
    val at = { x: Double, y: Double -> GeoPoint(lat[0] * x + lat[1] * y + lat[2], lon[0] * x + lon[1] * y + lon[2]) }
    // Every ground overlay gets the same transform, so all of them are placed as if in the
    // anchors' image pixel space; an overlay with no image is skipped.
    overlays.filterIsInstance<GroundOverlay>().forEach { g ->
        val w = (g.image?.width ?: return@forEach).toDouble(); val h = g.image.height.toDouble()
        // Corners go in image order (0,0), (w,0), (w,h), (0,h). An affine map sends the rectangle
        // to a parallelogram, so rotation and shear in the fit carry through to the placed image.
        g.setPosition(at(0.0, 0.0), at(w, 0.0), at(w, h), at(0.0, h))
    }
}

// Cramer's rule for a 3x3 system; null when the anchors are collinear.
private fun solve3(m: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
    // det expands along the first row by cofactors.
    val det = { a: Array<DoubleArray> -> a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0]) + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]) }
    // The limit is absolute, not scaled to the matrix; collinear or repeated anchors give a
    // determinant of zero and are caught here.
    val d = det(m); if (Math.abs(d) < 1e-12) return null
    // Column k of m is replaced by b, and that determinant divided by d is unknown k, so the
    // result is the x coefficient, the y coefficient and the constant, in that order.
    return DoubleArray(3) { k -> det(Array(3) { r -> DoubleArray(3) { c -> if (c == k) b[r] else m[r][c] } }) / d }
}

/** Hint state of the coordinate picks: whether a thin-plate-spline fit is available. */
object GpsHintOverlay {
    @Volatile private var tps = false
    fun setTpsAvailable(flag: Boolean) { tps = flag }
}

// Applies the picked colour to the current target, keeps the six most recent colours and closes the picker.
internal fun pickColor(recentColors: SnapshotStateList<String>, colorPrefs: SharedPreferences, colorTargetDelegate: MutableState<String>, fireColorDelegate: MutableState<String>, zColorHotDelegate: MutableState<String>, zColorWarmDelegate: MutableState<String>, zColorColdDelegate: MutableState<String>, pathColorDelegate: MutableState<String>, drawColorDelegate: MutableState<String>, showColorPickerDelegate: MutableState<Boolean>, hex: String) {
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

/**
 * Caches the tiles of the visible area for offline use after estimating how many there are. An
 * estimate of zero or less, a failed estimate or an area over the limit is reported through status
 * and starts nothing. The download runs asynchronously, reporting success by toast and failure
 * through status.
 */
fun downloadOffline(mapView: MapView, context: Context, status: MutableState<String>) {
    val cm = org.osmdroid.tileprovider.cachemanager.CacheManager(mapView)
    // The bounding box is taken once, so panning after the call does not change the area being
    // downloaded.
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
    // The toast appears before the download begins and shows the estimated count.
    android.widget.Toast.makeText(context, "Downloading ~$count tiles for offline use…", android.widget.Toast.LENGTH_SHORT).show()
    // Only completion and failure are acted on; the progress and start callbacks are empty, so
    // nothing is shown while tiles load.
    cm.downloadAreaAsync(context, bb, zMin, zMax, object : org.osmdroid.tileprovider.cachemanager.CacheManager.CacheManagerCallback {
        // The count is the estimate from before the download, not the number of tiles actually
        // fetched.
        override fun onTaskComplete() { android.widget.Toast.makeText(context, "Offline area saved ($count tiles)", android.widget.Toast.LENGTH_LONG).show() }
        // A failure goes to status rather than to a toast, so it shows only where that state is
        // displayed.
        override fun onTaskFailed(errors: Int) { status.value = "Offline download finished with $errors errors" }
        override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {}
        override fun downloadStarted() {}
        override fun setPossibleTilesInArea(total: Int) {}
    })
}

/**
 * Flips measure mode. Turning it on only switches draw and fire off, leaving their points and
 * lines in place; turning it off clears the measure points, the measure lines and the status.
 */
internal fun toggleMeasure(measurePoints: SnapshotStateList<GeoPoint>, mapView: MapView, measureMode: MutableState<Boolean>, drawMode: MutableState<Boolean>, fireMode: MutableState<Boolean>, status: MutableState<String>) {
    measureMode.value = !measureMode.value
    // Switching off removes only polylines tagged "measure", so drawn routes stay on the map.
    if (measureMode.value) { drawMode.value = false; fireMode.value = false } else { measurePoints.clear(); mapView.overlays.removeAll { it is Polyline && it.relatedObject == "measure" }; mapView.invalidate(); status.value = "" }
}

/**
 * Route drawing follows the same pattern. Turning it on switches measure and fire off and shows a
 * prompt; turning it off drops the draw points and draw lines and clears the status.
 */
internal fun toggleDraw(drawPoints: SnapshotStateList<GeoPoint>, mapView: MapView, drawMode: MutableState<Boolean>, measureMode: MutableState<Boolean>, fireMode: MutableState<Boolean>, status: MutableState<String>) {
    drawMode.value = !drawMode.value
    // Switching off removes only polylines tagged "draw".
    if (drawMode.value) { measureMode.value = false; fireMode.value = false; status.value = "Tap points; Save route when done" } else { drawPoints.clear(); mapView.overlays.removeAll { it is Polyline && it.relatedObject == "draw" }; mapView.invalidate(); status.value = "" }
}

/**
 * Starts one tool with p as its first point, replacing any points that tool held. Fire also drops
 * an ignition marker at p, anchored at its bottom centre so the pin's tip sits on p, and leaves
 * status unchanged; the other two tools set a prompt.
 */
internal fun startToolAt(measurePoints: SnapshotStateList<GeoPoint>, drawPoints: SnapshotStateList<GeoPoint>, firePoints: SnapshotStateList<GeoPoint>, mapView: MapView, measureMode: MutableState<Boolean>, drawMode: MutableState<Boolean>, fireMode: MutableState<Boolean>, status: MutableState<String>, action: String, p: GeoPoint) {
    // All three modes are cleared first so at most one is active. An unknown action leaves every
    // mode off.
    measureMode.value = false; drawMode.value = false; fireMode.value = false
    when (action) {
        "measure" -> { measureMode.value = true; measurePoints.clear(); measurePoints.add(p); status.value = "Tap another point to measure" }
        "draw" -> { drawMode.value = true; drawPoints.clear(); drawPoints.add(p); status.value = "Tap points; Save route when done" }
        "fire" -> { fireMode.value = true; firePoints.clear(); firePoints.add(p); val m = Marker(mapView).apply { position = p; title = "🔥 ignition" ; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM) }; mapView.overlays.add(m); mapView.invalidate() }
    }
}

/**
 * Sends a link attachment for markerId, then reloads the selected formation and redraws its
 * markers so the editor shows the result. Only the URL is checked here; type goes to the server as
 * given.
 */
internal fun addAttachment(scope: CoroutineScope, attUrl: MutableState<String>, status: MutableState<String>, backend: Backend, markers: SnapshotStateList<org.dalbelio.situationware.data.Marker>, selected: MutableState<Formation?>, mapView: MapView, canEdit: MutableState<Boolean>, editing: MutableState<org.dalbelio.situationware.data.Marker?>, noteTitle: MutableState<String>, noteBody: MutableState<String>, zUnit: MutableState<String>, zHot: MutableState<String>, zWarm: MutableState<String>, zCold: MutableState<String>, zColorHot: MutableState<String>, zColorWarm: MutableState<String>, zColorCold: MutableState<String>, zLocked: MutableState<Boolean>, context: Context, markerId: Int, type: String) {
    val u = attUrl.value.trim()
    // The scheme is checked after trimming, and only http and https are accepted.
    if (u.isEmpty() || (!u.startsWith("http://") && !u.startsWith("https://"))) { status.value = "Use an http(s) URL"; return }
    // Validation runs before the launch, so a rejected URL never reaches the server and keeps its
    // text.
    scope.launch {
        // A failed reload also reports "Couldn't add link", even though the attachment may already
        // be saved.
        try {
            // When no formation is selected, the coroutine ends right after clearing the field,
            // with no reload and no status message.
            backend.api().addAttachment(markerId, org.dalbelio.situationware.data.AddAttachmentRequest(type, u, null))
            // The field is cleared only after the server accepts the attachment.
            attUrl.value = ""
            // Reload the formation so the new attachment shows on the marker
            val full = backend.api().formation(selected.value?.id ?: return@launch)
            // The list is replaced wholesale, and a formation with null markers empties it.
            markers.clear(); markers.addAll(full.markers ?: emptyList())
            // renderMarkers gets the refreshed list after it is replaced, along with the editor
            // holders and this scope.
            renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
            // The edited marker is taken again from the reloaded list so it shows the new
            // attachment. It becomes null if the marker is gone.
            editing.value = markers.firstOrNull { it.id == markerId }
        } catch (e: Exception) { status.value = "Couldn't add link" }
    }
}
