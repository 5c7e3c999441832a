/*
 * Builds a Compose map screen around one remembered osmdroid MapView. The map shows the selected
 * formation's markers, zone rings, paths and image overlays, live team positions and tools for
 * measuring, drawing and fire forecasts. Data comes from Backend: a LaunchedEffect keyed on the
 * selected formation id and markersTick fetches the formation again, so any edit that bumps
 * markersTick triggers a full reload and redraw. Hub events and device location updates change
 * Compose state and the map directly. Each overlay kind carries a relatedObject tag ("zone",
 * "live", "fire", "path", "draw", "measure"), so each redraw removes only its own kind before
 * adding fresh ones. Dialogs open when a nullable or boolean state (editing, longPressAt,
 * editingPathId, showFireParams) is set and close when it is cleared.
 */
package org.dalbelio.situationware.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.dalbelio.situationware.data.AttachmentDto
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.CreateFormationRequest
import org.dalbelio.situationware.data.CreateMarkerRequest
import org.dalbelio.situationware.data.CreatePathRequest
import org.dalbelio.situationware.data.Formation
import org.dalbelio.situationware.data.IconCategory
import org.dalbelio.situationware.data.IconEntry
import org.dalbelio.situationware.data.SituationHubClient
import org.dalbelio.situationware.data.TeamPosition
import org.dalbelio.situationware.data.UpdateMarkerRequest
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.PolyOverlayWithIW
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Rebuilds every marker pin and its zone circles from the markers list, so it can be called after
 * any change to that list. It needs the dialog state holders because each pin's click handler
 * fills them through openNotes. Only the tagged overlay kinds are replaced; path, fire, ground and
 * event overlays stay in place.
 */
internal fun renderMarkers(
    mapView: MapView,
    markers: SnapshotStateList<org.dalbelio.situationware.data.Marker>,
    canEdit: MutableState<Boolean>,
    editing: MutableState<org.dalbelio.situationware.data.Marker?>,
    noteTitle: MutableState<String>,
    noteBody: MutableState<String>,
    zUnit: MutableState<String>,
    zHot: MutableState<String>,
    zWarm: MutableState<String>,
    zCold: MutableState<String>,
    zColorHot: MutableState<String>,
    zColorWarm: MutableState<String>,
    zColorCold: MutableState<String>,
    zLocked: MutableState<Boolean>,
    scope: CoroutineScope,
    backend: Backend,
    context: Context,
) {
    // Pins tagged "live" (the user's own pin and teammates) are kept, so a marker reload never
    // wipes live positions.
    mapView.overlays.removeAll { it is Marker && it.relatedObject != "live" }
    // Only zone polygons are removed here; fire and path polygons share the Polygon type and are
    // told apart by their tag.
    mapView.overlays.removeAll { it is Polygon && it.relatedObject == "zone" }
    markers.forEach { m ->
        // Concentric zones under each pin, drawn cold, warm, then hot.
        listOf(m.radiusCold to m.colorCold, m.radiusWarm to m.colorWarm, m.radiusHot to m.colorHot)
            .forEach { (r, c) ->
                if (r <= 0) return@forEach
                // pointsAsCircle takes a radius in metres, which is why the edit dialog converts
                // the entered radius with zoneToMeters before it is stored.
                mapView.overlays.add(Polygon().apply {
                    points = Polygon.pointsAsCircle(GeoPoint(m.latitude, m.longitude), r)
                    relatedObject = "zone"
                    // A missing or malformed colour string makes parseColor throw, and the ring is
                    // then drawn red rather than skipped.
                    val col = try { android.graphics.Color.parseColor(c) } catch (_: Exception) { android.graphics.Color.RED }
                    // Keeps the RGB bits and forces alpha to 0x33 (51 of 255, about 20 %), so the
                    // fill stays see-through while the outline uses the full colour; for example
                    // 0xFFFF1744 becomes 0x33FF1744.
                    fillPaint.color = (col and 0xFFFFFF) or 0x33000000
                    outlinePaint.color = col
                    outlinePaint.strokeWidth = 2f
                })
            }
        val pin = Marker(mapView).apply {
            position = GeoPoint(m.latitude, m.longitude)
            title = m.title
            snippet = m.notes
            // Locked markers can't be dragged.
            isDraggable = canEdit.value && !m.isLocked
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            // Returning true marks the tap as handled, so osmdroid does not run its default
            // info-window behaviour and the notes dialog is the only reaction.
            setOnMarkerClickListener { _, _ ->
                openNotes(editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, m)
                true
            }
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker?) {}
                override fun onMarkerDragStart(marker: Marker?) {}
                // Sends only the new position together with the marker's current title and notes;
                // the zone, colour and lock fields are passed as null.
                override fun onMarkerDragEnd(marker: Marker?) {
                    // A drag end with no marker or position does nothing.
                    val p = marker?.position ?: return
                    scope.launch {
                        backend.editMarker(
                            id = m.id, latitude = p.latitude, longitude = p.longitude,
                            title = m.title, notes = m.notes,
                            radiusUnit = null, radiusHot = null, radiusWarm = null, radiusCold = null,
                            colorHot = null, colorWarm = null, colorCold = null,
                            isLocked = null,
                        )
                    }
                }
            })
        }
        mapView.overlays.add(pin)
        // Copied into a local val so the nullable property can be smart-cast inside the coroutine.
        val iconUrl = m.iconUrl
        if (iconUrl != null) {
            // The icon loads asynchronously, so the pin first appears with the default icon and is
            // repainted once the image arrives; if loading returns null the default icon stays.
            scope.launch {
                val d = IconLoader.load(context, backend.absoluteUrl(iconUrl))
                if (d != null) { pin.icon = d; mapView.invalidate() }
            }
        }
    }
    // One invalidate after the loop repaints all rings and pins together.
    mapView.invalidate()
}

/**
 * Load every image overlay for this formation and draw it beneath the other
 * overlays. Images that fail to load or decode are skipped.
 */
internal fun renderOverlays(
    scope: CoroutineScope,
    backend: Backend,
    mapView: MapView,
    formationId: Int,
) {
    scope.launch {
        // The network call runs inside the launched coroutine, so the caller returns before any
        // overlay appears.
        val list = backend.overlays(formationId)
        // Remove old ground overlays before re-adding.
        mapView.overlays.removeAll { it is GroundOverlay }
        list.forEach { dto ->
            val bytes = backend.fetchBytes(dto.url)
            val bmp = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return@forEach
            // Inserting at index 0 puts the image first in the overlay list, and osmdroid draws
            // that list in order, so every other layer paints on top of it.
            mapView.overlays.add(0, GroundOverlay().apply {
                setImage(bmp)
                // osmdroid takes the north-west corner first and the south-east corner second.
                setPosition(GeoPoint(dto.northLat, dto.westLng), GeoPoint(dto.southLat, dto.eastLng))
                // Opacity is turned into osmdroid's transparency and clamped: opacity 0.8 gives
                // 0.2, and an out-of-range 1.5 gives -0.5, which is clamped to 0 (fully opaque).
                transparency = (1.0 - dto.opacity).toFloat().coerceIn(0f, 1f)
            })
        }
        mapView.invalidate()
    }
}
/**
 * Replaces any earlier forecast with the given rings, filled in one colour. Each call first
 * removes every "fire" polygon, so only one forecast is visible at a time.
 */
private fun drawFire(mapView: MapView, fireColor: MutableState<String>, rings: List<FireSpread.Ring>, ignition: GeoPoint) {
    mapView.overlays.removeAll { it is Polygon && it.relatedObject == "fire" }
    // An unparseable fire colour falls back to a fixed red instead of failing the draw.
    val fc = try { android.graphics.Color.parseColor(fireColor.value) } catch (_: Exception) { android.graphics.Color.rgb(0xE5, 0x39, 0x35) }
    // Largest ring first (behind), inner (fuller burn) on top.
    rings.sortedByDescending { it.hour }.forEachIndexed { i, r ->
        mapView.overlays.add(Polygon().apply {
            points = r.polygon
            relatedObject = "fire"
            // Alpha 0x37 (55 of 255) lets overlapping rings build up, so areas covered by more
            // rings look darker.
            fillPaint.color = (fc and 0xFFFFFF) or 0x37000000
            // Accent the moving front (first ring).
            if (i == 0) { outlinePaint.color = android.graphics.Color.WHITE; outlinePaint.strokeWidth = 3f } else { outlinePaint.color = android.graphics.Color.TRANSPARENT; outlinePaint.strokeWidth = 0f }
        })
    }
    mapView.invalidate()
}

/**
 * Creates a teammate pin the first time a username is seen and afterwards only moves it. The pins
 * are cached by username in teammatePins and tagged "live", so renderMarkers leaves them alone.
 */
internal fun upsertTeammate(teammatePins: MutableMap<String, Marker>, mapView: MapView, myName: MutableState<String>, p: TeamPosition) {
    // Positions without a username cannot be keyed, so they are dropped.
    val key = p.username ?: return
    if (key == myName.value) return           // don't duplicate our own pin
    val geo = GeoPoint(p.latitude, p.longitude)
    // The pin is added to the overlays only inside getOrPut, so each username gets exactly one
    // overlay however often it reports.
    val pin = teammatePins.getOrPut(key) {
        Marker(mapView).apply { relatedObject = "live"; title = key; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); mapView.overlays.add(this) }
    }
    pin.position = geo
    mapView.invalidate()
}

/**
 * Moves the user's own pin to a new fix and records the fix in myLoc, which recentering and the
 * off-centre hint read. The pin is created and stored in myPin on the first call only.
 */
internal fun showMe(mapView: MapView, myLoc: MutableState<GeoPoint?>, myPin: MutableState<Marker?>, lat: Double, lng: Double) {
    val geo = GeoPoint(lat, lng)
    myLoc.value = geo
    // The pin is tagged "live" so marker reloads keep it, and it is stored in myPin so later fixes
    // reuse it.
    val pin = myPin.value ?: Marker(mapView).apply { relatedObject = "live"; title = "You"; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); myPin.value = this; mapView.overlays.add(this) }
    pin.position = geo
    mapView.invalidate()
}

/**
 * Screen composable that holds all map state, wires map gestures, location and hub callbacks to
 * it, and shows the toolbar, the map and the dialogs. Every state holder is remembered, so it
 * lives as long as this composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    backend: Backend, label: String? = null, teamId: String? = null,
    onLogout: () -> Unit, onOpenChat: () -> Unit, onOpenExercise: () -> Unit, onOpenResources: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val formations = remember { mutableStateListOf<Formation>() }
    val selected = remember { mutableStateOf<Formation?>(null) }.also { selectedDelegate = it }
    val markers = remember { mutableStateListOf<org.dalbelio.situationware.data.Marker>() }
    val selectedIconUrl = remember { mutableStateOf("") }.also { selectedIconUrlDelegate = it }
    val status = remember { mutableStateOf("") }.also { statusDelegate = it }
    val editing = remember { mutableStateOf<org.dalbelio.situationware.data.Marker?>(null) }.also { editingDelegate = it }
    val noteTitle = remember { mutableStateOf("") }.also { noteTitleDelegate = it }
    val noteBody = remember { mutableStateOf("") }.also { noteBodyDelegate = it }

    // Zones: hot/warm/cold thresholds and their colours.
    val zUnit = remember { mutableStateOf("m/s") }.also { zUnitDelegate = it }
    // Zone radii are kept as text because they are bound to text fields; they are parsed only when
    // the marker dialog is saved.
    val zHot = remember { mutableStateOf("9") }.also { zHotDelegate = it }
    val zWarm = remember { mutableStateOf("6") }.also { zWarmDelegate = it }
    val zCold = remember { mutableStateOf("3") }.also { zColdDelegate = it }
    val zColorHot = remember { mutableStateOf("#ff1744") }.also { zColorHotDelegate = it }
    val zColorWarm = remember { mutableStateOf("#ffd400") }.also { zColorWarmDelegate = it }
    val zColorCold = remember { mutableStateOf("#00e5ff") }.also { zColorColdDelegate = it }
    val zLocked = remember { mutableStateOf(false) }.also { zLockedDelegate = it }
    val canEdit = remember { mutableStateOf(false) }.also { canEditDelegate = it }
    // Undo entries are (kind, id) pairs; undoLast understands the kinds "marker", "path" and
    // "overlay" and pops the newest first.
    val undoStack = remember { mutableStateListOf<Pair<String, Int>>() } // (kind, id)
    // Created once and reused, so the AndroidView factory below always returns this same view and
    // its overlays survive recomposition.
    val mapView = remember { MapView(context) }
    // live team positions and the user's own location pin
    val hub = remember { mutableStateOf<SituationHubClient?>(null) }.also { hubDelegate = it }
    val myLoc = remember { mutableStateOf<GeoPoint?>(null) }
    val myPin = remember { mutableStateOf<Marker?>(null) }.also { myPinDelegate = it }
    // The label and team id passed in are only starting values; the backend's me() result
    // overwrites both when the map loads.
    val myName = remember { mutableStateOf(label ?: "Field user") }.also { myNameDelegate = it }
    val myTeamId = remember { mutableStateOf(teamId ?: "alpha") }.also { myTeamIdDelegate = it }
    val locListener = remember { mutableStateOf<LocationListener?>(null) }.also { locListenerDelegate = it }
    val centeredOnUser = remember { mutableStateOf(false) }.also { centeredOnUserDelegate = it }
    // Set once the user drags the map; while true, new location fixes no longer move the map
    // centre.
    val panned = remember { mutableStateOf(false) }

    val menuOpen = remember { mutableStateOf(false) }.also { menuOpenDelegate = it }
    val iconSearch = remember { mutableStateOf("") }.also { iconSearchDelegate = it }
    val iconPickerOpen = remember { mutableStateOf(false) }.also { iconPickerOpenDelegate = it }
    val iconPickerSearch = remember { mutableStateOf("") }.also { iconPickerSearchDelegate = it }
    val editingPathId = remember { mutableStateOf<Int?>(null) }.also { editingPathIdDelegate = it }
    val pathColor = remember { mutableStateOf("#3498DB") }.also { pathColorDelegate = it }
    val pathWidth = remember { mutableStateOf(4) }.also { pathWidthDelegate = it }
    val fireMode = remember { mutableStateOf(false) }.also { fireModeDelegate = it }
    val showFireParams = remember { mutableStateOf(false) }.also { showFireParamsDelegate = it }
    val windDir = remember { mutableStateOf("270") }.also { windDirDelegate = it }
    val windSpeed = remember { mutableStateOf("10") }.also { windSpeedDelegate = it }
    val windUnit = remember { mutableStateOf("kph") }.also { windUnitDelegate = it }
    val spread = remember { mutableStateOf("30") }.also { spreadDelegate = it }
    val hours = remember { mutableStateOf("3") }.also { hoursDelegate = it }
    val fireInterval = remember { mutableStateOf(60) }.also { fireIntervalDelegate = it }
    val joinedFormation = remember { mutableStateOf<Int?>(null) }.also { joinedFormationDelegate = it }
    // Acts only as a reload trigger: incrementing it restarts the formation-loading effect.
    val markersTick = remember { mutableStateOf(0) }.also { markersTickDelegate = it }
    val uiPrefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    // The chosen base layer is read back from the "ui" preferences, so it survives restarts;
    // "street" is used when nothing was stored.
    val baseLayer = remember { mutableStateOf(uiPrefs.getString(PREF_BASE_LAYER, "street") ?: "street") }.also { baseLayerDelegate = it }
    val layerMenuOpen = remember { mutableStateOf(false) }.also { layerMenuOpenDelegate = it }
    val measureMode = remember { mutableStateOf(false) }.also { measureModeDelegate = it }
    val drawMode = remember { mutableStateOf(false) }.also { drawModeDelegate = it }
    val drawShape = remember { mutableStateOf("line") }.also { drawShapeDelegate = it }
    val drawColor = remember { mutableStateOf("#E74C3C") }.also { drawColorDelegate = it }
    val fireColor = remember { mutableStateOf("#E53935") }.also { fireColorDelegate = it }
    val showColorPicker = remember { mutableStateOf(false) }.also { showColorPickerDelegate = it }
    val colorTarget = remember { mutableStateOf("") }.also { colorTargetDelegate = it }
    val canFacilitate = remember { mutableStateOf(false) }
    val isExercise = remember { mutableStateOf(false) }
    // 0 disables the periodic recenter loop; any positive value is a period in seconds.
    val autoSnapSecs = remember { mutableStateOf(uiPrefs.getInt("autoSnap", 0)) }
    val distUnit = remember { mutableStateOf(uiPrefs.getString("distUnit", "km") ?: "km") }
    val offCenterText = remember { mutableStateOf("") }
    val coordFmt = remember { mutableStateOf("mgrs") }
    val centerCoord = remember { mutableStateOf("") }
    val measurePoints = remember { mutableStateListOf<GeoPoint>() }
    val drawPoints = remember { mutableStateListOf<GeoPoint>() }
    val firePoints = remember { mutableStateListOf<GeoPoint>() }
    // A plain map rather than state, because the pins are map overlays and changing them needs no
    // recomposition.
    val teammatePins = remember { mutableMapOf<String, Marker>() }
    val iconCategories = remember { mutableStateListOf<IconCategory>() }
    val colorPrefs = remember { context.getSharedPreferences("colors", Context.MODE_PRIVATE) }
    // Recent colours are stored as one comma-separated string; blank pieces are dropped, so ""
    // gives an empty list and "#fff,,#000" gives two entries.
    val recentColors = remember { mutableStateListOf<String>().apply { addAll(colorPrefs.getString("recent", "").orEmpty().split(',').filter { it.isNotBlank() }) } }
    val attUrl = remember { mutableStateOf("") }
    val pendingCaptureUri = remember { mutableStateOf<Uri?>(null) }
    // A non-null value opens the long-press dialog for that point.
    val longPressAt = remember { mutableStateOf<GeoPoint?>(null) }
    val newIconPickerOpen = remember { mutableStateOf(false) }

    // Creates a marker at a point. With no formation selected it first creates a "Field Map"
    // formation centred there at the current zoom, adds the marker to it and selects it; the
    // selection change then loads its markers, and this branch adds nothing to the undo stack.
    // Without edit rights nothing happens.
    fun dropMarkerAt(lat: Double, lng: Double) {
        if (!canEdit.value) return
        scope.launch {
            try {
                val formation = selected.value ?: run {
                    val f = backend.api().createFormation(
                        CreateFormationRequest("Field Map", null, lat, lng, mapView.zoomLevelDouble.toInt())
                    )
                    backend.api().createMarker(
                        CreateMarkerRequest(f.id, "Marker", lat, lng, "Point", selectedIconUrl.value)
                    )
                    formations.add(f); status.value = ""; selected.value = f
                    return@launch
                }
                // The queued call returns null when the create could not be sent at once; only a
                // returned marker has a server id that undo can delete.
                val m = backend.createMarkerQueued(
                    CreateMarkerRequest(formation.id, "Marker", lat, lng, "Point", selectedIconUrl.value)
                )
                m?.let { undoStack.add("marker" to it.id) }
                // Without a server marker a local placeholder is shown. Its id is the negated
                // millisecond clock modulo 1e9, which always fits in an Int; for example a clock
                // of 12_345_678_901_234 ms gives id -678901234.
                val shown = m ?: org.dalbelio.situationware.data.Marker(
                    id = -((System.currentTimeMillis() % 1_000_000_000).toInt()),      // temporary local id
                    formationId = formation.id, title = "Marker",
                    type = "Point", latitude = lat, longitude = lng, iconUrl = selectedIconUrl.value
                )
                // The hub may already have added this marker while the create call was returning.
                if (markers.none { it.id == shown.id }) markers.add(shown)
                renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
                if (m == null) status.value = "Offline — marker queued, will sync on reconnect"
            } catch (_: Exception) { status.value = "Couldn't add marker" }
        }
    }

    // Drops a marker wherever the map is currently centred, so the button works without a tap on
    // the map.
    fun addAtCenter() {
        val center = mapView.mapCenter
        dropMarkerAt(center.latitude, center.longitude)
    }

    // ── live location: permission check and device location updates ──
    fun startLocation() {
        // Either fine or coarse permission is enough to ask for updates.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                showMe(mapView, myLoc, myPin, loc.latitude, loc.longitude)
                // The first fix zooms to 13.5 and centres on the user; later fixes keep the map
                // centred only until the user drags it.
                val firstFix = !centeredOnUser.value
                if (firstFix) {
                    centeredOnUser.value = true
                    mapView.controller.setZoom(13.5)
                    mapView.controller.setCenter(GeoPoint(loc.latitude, loc.longitude))
                } else if (!panned.value) {
                    mapView.controller.setCenter(GeoPoint(loc.latitude, loc.longitude))
                }
                // The position reaches teammates only once the hub is connected; before that the
                // call is skipped.
                hub.value?.sendPosition(
                    TeamPosition(myName.value, loc.latitude, loc.longitude, myTeamId.value)
                )
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // The listener is kept in state so that LocationDisposable receives it when the screen
        // leaves.
        locListener.value = listener
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                // Updates arrive at most every 5 s and after 5 m of movement, on the main looper,
                // so the callback can touch the map view directly.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 5f, listener, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, listener, Looper.getMainLooper())
            // The last known fix is shown at once, so the pin appears before the first fresh
            // update.
            val last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (last != null) listener.onLocationChanged(last)
        } catch (_: SecurityException) { }
    }

    // Everything below that draws markers shares one call shape.
    fun redrawMarkers() = renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
    // Logs out on the backend first and calls onLogout only after that returns.
    fun onLoggedOut() { scope.launch { backend.logout(); onLogout() } }
    // The target key decides which colour state the picker writes to; see the mapping where the
    // picker is shown.
    fun pickColorFor(target: String) { colorTarget.value = target; showColorPicker.value = true }
    fun measureStatus() {
        // Sums the distances between consecutive points, so a single point gives 0; for legs of
        // 1200 m and 800 m the total is 2000 m, shown as "Distance: 2.00 km" or "Distance: 1.24
        // mi".
        val meters = measurePoints.zipWithNext { a, b -> a.distanceToAsDouble(b) }.sum()
        status.value = if (distUnit.value == "mi") String.format(Locale.US, "Distance: %.2f mi", meters / 1609.344)
            else String.format(Locale.US, "Distance: %.2f km", meters / 1000.0)
    }
    // Replaces the previous preview line with the same tag, so each tap redraws the whole line
    // instead of stacking copies.
    fun preview(points: List<GeoPoint>, tag: String, color: String) {
        mapView.overlays.removeAll { it is Polyline && it.relatedObject == tag }
        mapView.overlays.add(Polyline().apply { setPoints(points); relatedObject = tag; outlinePaint.color = parseColorOr(color, android.graphics.Color.BLUE) })
        mapView.invalidate()
    }
    fun onMapTap(p: GeoPoint) {
        // Branch order matters: measuring wins over drawing, a box is finished on its second tap
        // before the generic draw branch can add a point, and fire taps count only when neither
        // tool is active.
        when {
            measureMode.value -> { measurePoints.add(p); preview(measurePoints, "measure", "#000000"); measureStatus() }
            // A box needs only two corners: the first tap is stored by the draw branch below, and
            // the second tap builds the box from both.
            drawMode.value && drawShape.value == "box" && drawPoints.size == 1 -> {
                val f = selected.value ?: return
                // Serialises the corners as a JSON array of {"lat","lng"} objects, the same format
                // drawPaths parses.
                val json = boxCorners(drawPoints[0], p).joinToString(",", "[", "]") { "{\"lat\":${it.latitude},\"lng\":${it.longitude}}" }
                // The draw tool is toggled off before the save is launched, so a further tap
                // cannot add to the finished box.
                toggleDraw(drawPoints, mapView, drawMode, measureMode, fireMode, status)
                scope.launch { saveBoxPath(backend, f.id, json, undoStack, drawColor, status, markersTick) }
            }
            drawMode.value -> { drawPoints.add(p); preview(drawPoints, "draw", drawColor.value) }
            // The forecast dialog opens from the second point on; only the first two points are
            // used by the prediction.
            fireMode.value -> { firePoints.add(p); if (firePoints.size >= 2) showFireParams.value = true }
        }
    }

    val overlayPickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onOverlayPicked(scope, selected, context, mapView, backend, undoStack, status, uri)
    }
    // Shared by photo and video capture: the file is uploaded only when the camera reports success
    // and a pending Uri exists, and the pending Uri is cleared in every case.
    val captureResult = { ok: Boolean, name: String, mime: String ->
        val uri = getPendingCaptureUri(pendingCaptureUri)
        if (ok && uri != null) uploadCapture(scope, editing, context, backend, markers, status, selected, mapView, canEdit, noteTitle, noteBody,
            zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, uri, name, mime)
        setPendingCaptureUri(pendingCaptureUri, null)
    }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { captureResult(it, "photo.jpg", "image/jpeg") }
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { captureResult(it, "video.mp4", "video/mp4") }
    // The grant result is ignored because startLocation checks the permissions itself and returns
    // quietly when they are missing.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startLocation() }

    // The map: kept base layer, tap and long-press handling, centre coordinates and the off-centre hint.
    DisposableEffect(mapView) {
        mapView.setMultiTouchControls(true)
        // The remembered view outlives a detach from the window, so osmdroid must not tear it down then.
        mapView.setDestroyMode(false)
        // The saved base layer is applied before the first draw.
        applyBaseLayer(mapView, baseLayer.value)
        mapView.controller.setZoom(13.0)
        // Single taps go to the active tool; long presses open the "Here" dialog.
        mapView.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { onMapTap(p); return true }
            override fun longPressHelper(p: GeoPoint): Boolean { longPressAt.value = p; return true }
        }))
        mapView.addMapListener(MapScrollZoomListener(mapView, coordFmt, centerCoord))
        // A drag while the user's location is known marks the map as panned and shows the hint;
        // returning false leaves the gesture to the map so it still scrolls.
        mapView.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_MOVE && myLoc.value != null) { panned.value = true; offCenterText.value = "Off centre — tap re-center" }
            false
        }
        // The view is resumed here so that tile loading starts when the effect begins.
        mapView.onResume()
        MapViewDisposable(mapView)
    }
    DisposableEffect(Unit) { LocationDisposable(locListener, context, hub) }
    // Every change of base layer is written back to preferences, so the next start opens with it.
    LaunchedEffect(baseLayer.value) { uiPrefs.edit().putString(PREF_BASE_LAYER, baseLayer.value).apply() }

    // On entry: who we are, the formations, the icons, then the live hub.
    LaunchedEffect(Unit) {
        try {
            val me = backend.api().me()
            myName.value = me.username; myTeamId.value = me.teamId
            coordFmt.value = me.defaultCoordFormat; updateCoordinates(mapView, coordFmt, centerCoord)
            isExercise.value = me.isExercise
            canFacilitate.value = me.isSuperAdmin || me.role == "Commander"
            canEdit.value = true
            formations.clear(); formations.addAll(backend.api().formations())
            // An existing selection is kept; otherwise the first formation is chosen, or none when
            // the list is empty.
            if (selected.value == null) selected.value = formations.firstOrNull()
            // Icons are optional, so a failed icon load does not stop the map from loading.
            try { iconCategories.addAll(backend.api().icons().categories) } catch (_: Exception) {}
            val client = SituationHubClient(backend.currentBaseUrl, backend.authToken() ?: "")
            // Hub events run on the map's UI thread, and not once the map has left the window.
            fun onMap(block: suspend () -> Unit) { mapView.post { scope.launch { block() } } }
            client.onPosition = { p -> onMap { upsertTeammateTask(p, teammatePins, mapView, myName) } }
            client.onMarker = { sm -> onMap {
                // Events for other formations are ignored so they never appear on the current map.
                if (sm.formationId != selected.value?.id) return@onMap
                val i = markers.indexOfFirst { it.id == sm.id }
                // An existing marker is used as the base so fields the event does not carry
                // (zones, attachments) are kept; an unknown id starts from a bare marker at the
                // event's position.
                val base = markers.getOrNull(i) ?: org.dalbelio.situationware.data.Marker(sm.id, sm.formationId, "", latitude = sm.lat, longitude = sm.lng)
                val m = base.copy(title = sm.title ?: "", notes = sm.notes, type = sm.type ?: base.type, latitude = sm.lat, longitude = sm.lng, iconUrl = sm.iconUrl, isLocked = sm.isLocked)
                if (i >= 0) markers[i] = m else markers.add(m)
                redrawMarkers()
            } }
            client.onMarkerRemoved = { id -> onMap { markers.removeAll { it.id == id }; redrawMarkers() } }
            client.onExercise = { on -> onMap { setExerciseFlag(on, isExercise) } }
            // Records which formation the hub session starts in, so the switch effect below can
            // tell when it has to move groups.
            joinedFormation.value = selected.value?.id
            // A hub whose start finishes after the map has gone is stopped here.
            try { withContext(Dispatchers.IO) { startHubSession(client, me, joinedFormation, hub) } }
            catch (e: CancellationException) { Thread(StopHubRunnable(client)).start(); throw e }
        } catch (_: Exception) { status.value = "Couldn't load the map" }
    }
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startLocation()
        else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // A newly selected formation is shown around its centre.
    LaunchedEffect(selected.value?.id) {
        // Uses the zoom and centre stored with the formation, so each formation opens on its own
        // saved view.
        selected.value?.let { mapView.controller.setZoom(it.zoomLevel.toDouble()); mapView.controller.setCenter(GeoPoint(it.centerLatitude, it.centerLongitude)) }
    }
    // Switching formation moves the hub's formation group.
    LaunchedEffect(selected.value?.id, hub.value) {
        val h = hub.value ?: return@LaunchedEffect
        val f = selected.value ?: return@LaunchedEffect
        // Rejoins only when the formation really changed; 0 stands for "no formation joined yet".
        if (joinedFormation.value != f.id) {
            withContext(Dispatchers.IO) { switchFormationTask(h, joinedFormation.value ?: 0, f) }
            joinedFormation.value = f.id
        }
    }
    // The selected formation's markers, paths and overlays, reloaded on every tick.
    LaunchedEffect(selected.value?.id, markersTick.value) {
        val f = selected.value ?: return@LaunchedEffect
        try {
            val full = backend.api().formation(f.id)
            // Clearing first replaces the whole list with the server copy, which also drops local
            // placeholder markers.
            markers.clear(); markers.addAll(full.markers.orEmpty())
            redrawMarkers()
            // Tapping a path loads its id, colour and width into state, which opens the path
            // dialog.
            drawPaths(mapView, full.paths.orEmpty()) { p -> editingPathId.value = p.id; pathColor.value = p.color; pathWidth.value = p.weight }
            renderOverlays(scope, backend, mapView, f.id)
        } catch (_: Exception) { status.value = "Couldn't load formation" }
    }
    // Restarts whenever the period changes. The period is captured once, so the loop runs until
    // the effect is cancelled; with 0 it ends at once, and with 30 it recenters every 30 s.
    LaunchedEffect(autoSnapSecs.value) {
        val secs = autoSnapSecs.value
        while (secs > 0) { delay(secs * 1000L); recenterToMe(myLoc, mapView, panned, offCenterText) }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text(selected.value?.title ?: "Map") }, actions = {
            MapScreenTopAppBarActions(mapView, context, onOpenChat, myLoc, panned, offCenterText, menuOpen, formations,
                onOpenExercise, onOpenResources, undoStack, scope, backend, overlayPickLauncher, uiPrefs, ::onLoggedOut,
                canEdit, fireMode, firePoints, baseLayer, selected, canFacilitate, isExercise, status, markersTick, autoSnapSecs, distUnit)
        })
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { addAtCenter() }) { Text("Add marker") }
                // An empty icon URL means the default pin, so the check mark shows only when an
                // icon is chosen.
                TextButton(onClick = { newIconPickerOpen.value = true }) { Text(if (selectedIconUrl.value.isEmpty()) "Icon" else "Icon ✓") }
                TextButton(onClick = { toggleMeasure(measurePoints, mapView, measureMode, drawMode, fireMode, status) }) { Text(if (measureMode.value) "Stop measuring" else "Measure") }
                TextButton(onClick = { toggleDraw(drawPoints, mapView, drawMode, measureMode, fireMode, status) }) { Text(if (drawMode.value) "Stop drawing" else "Draw") }
                if (drawMode.value) {
                    listOf("line", "area", "box").forEach { sh ->
                        TextButton(onClick = { drawShape.value = sh }) { Text(if (drawShape.value == sh) "[$sh]" else sh) }
                    }
                    TextButton(onClick = { pickColorFor("draw") }) { Text("Colour") }
                    TextButton(onClick = { saveRoute(drawPoints, scope, selected, drawShape, backend, undoStack, mapView, drawColor, status, drawMode, markersTick) }) { Text("Save route") }
                }
            }
            // Clipping keeps map drawing inside its box, so it cannot paint over the toolbar or
            // the status text.
            Box(Modifier.weight(1f).clipToBounds()) {
                AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
                // The hint floats over the map while the user has panned away from their position.
                if (offCenterText.value.isNotEmpty()) Text(offCenterText.value, Modifier.align(Alignment.TopCenter).background(Color.White).padding(4.dp))
            }
            if (status.value.isNotEmpty()) Text(status.value, Modifier.padding(horizontal = 8.dp))
            Text(centerCoord.value, Modifier.padding(horizontal = 8.dp), fontSize = 12.sp)
        }
    }

    longPressAt.value?.let { p ->
        AlertDialog(onDismissRequest = { longPressAt.value = null }, confirmButton = {}, title = { Text("Here") }, text = {
            Column {
                // The dialog is closed before the marker is dropped, so it does not stay open
                // while the create call runs.
                TextButton(onClick = { longPressAt.value = null; dropMarkerAt(p.latitude, p.longitude) }) { Text("Add marker here") }
                listOf("measure" to "Measure from here", "draw" to "Draw from here", "fire" to "Fire line from here").forEach { (action, label) ->
                    TextButton(onClick = { longPressAt.value = null; startToolAt(measurePoints, drawPoints, firePoints, mapView, measureMode, drawMode, fireMode, status, action, p) }) { Text(label) }
                }
            }
        })
    }

    // Marker dialog. Save converts the three radii to metres in the chosen unit and sends every
    // field; unparseable radii become 0, which renderMarkers skips. The local copy is updated and
    // the dialog closes only after the backend call returns.
    editing.value?.let { m ->
        AlertDialog(onDismissRequest = { editing.value = null }, title = { Text("Marker") },
            confirmButton = { TextButton(onClick = {
                val u = zUnit.value
                val hot = zoneToMeters(zHot.value.toDoubleOrNull() ?: 0.0, u)
                val warm = zoneToMeters(zWarm.value.toDoubleOrNull() ?: 0.0, u)
                val cold = zoneToMeters(zCold.value.toDoubleOrNull() ?: 0.0, u)
                scope.launch {
                    // Latitude and longitude are passed as null here.
                    backend.editMarker(m.id, null, null, noteTitle.value, noteBody.value, u, hot, warm, cold,
                        zColorHot.value, zColorWarm.value, zColorCold.value, zLocked.value)
                    val i = markers.indexOfFirst { it.id == m.id }
                    if (i >= 0) markers[i] = markers[i].copy(title = noteTitle.value, notes = noteBody.value, radiusUnit = u, radiusHot = hot,
                        radiusWarm = warm, radiusCold = cold, colorHot = zColorHot.value, colorWarm = zColorWarm.value, colorCold = zColorCold.value, isLocked = zLocked.value)
                    redrawMarkers()
                    editing.value = null
                }
            }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Close") } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(noteTitle.value, { noteTitle.value = it }, label = { Text("Title") })
                    OutlinedTextField(noteBody.value, { noteBody.value = it }, label = { Text("Notes") })
                    Row {
                        // Each option sets zUnit; the unit is applied to all three radii when the
                        // dialog is saved.
                        listOf("Meters" to "m", "Feet" to "ft", "Yards" to "yd", "KM" to "km", "Miles" to "mi").forEach { (u, lbl) ->
                            Row(Modifier.clickable { zUnit.value = u }.padding(6.dp)) { with(UnitOptionLabel(u, lbl, zUnit)) { Content() } }
                        }
                    }
                    // Each row binds one radius field and the picker key that the colour dialog
                    // maps back to that zone colour.
                    listOf(Triple("Hot", zHot, "zhot"), Triple("Warm", zWarm, "zwarm"), Triple("Cold", zCold, "zcold")).forEach { (name, field, target) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(field.value, { field.value = it }, label = { Text("$name radius") }, modifier = Modifier.weight(1f))
                            TextButton(onClick = { pickColorFor(target) }) { Text("$name colour") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) { Text("Locked"); Switch(zLocked.value, { zLocked.value = it }) }
                    Row {
                        TextButton(onClick = { moveMarkerHere(context, scope, status, backend, markers, mapView, canEdit, editing, noteTitle, noteBody,
                            zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, m) }) { Text("Move here") }
                        TextButton(onClick = { iconPickerOpen.value = true }) { Text("Change icon") }
                        TextButton(onClick = { scope.launch { DeleteMarkerAction(backend, m, markers, mapView, canEdit, editing, noteTitle, noteBody,
                            zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, context).run() } }) { Text("Delete") }
                    }
                    Text("Attachments", fontWeight = FontWeight.SemiBold)
                    // An attachment is labelled by its notes when present, otherwise by its URL.
                    m.attachments.orEmpty().forEach { a -> TextButton(onClick = { openAttachment(backend, context, a) }) { Text(a.notes ?: a.url) } }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(attUrl.value, { attUrl.value = it }, label = { Text("Link URL") }, modifier = Modifier.weight(1f))
                        TextButton(onClick = { addAttachment(scope, attUrl, status, backend, markers, selected, mapView, canEdit, editing, noteTitle, noteBody,
                            zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, context, m.id, "Link") }) { Text("Add") }
                    }
                    Row {
                        // The target Uri is stored before launching, because the result callback
                        // gets only a success flag and reads the Uri back from state.
                        TextButton(onClick = { newCaptureUri(context, "jpg").let { setPendingCaptureUri(pendingCaptureUri, it); takePhoto.launch(it) } }) { Text("Photo") }
                        TextButton(onClick = { newCaptureUri(context, "mp4").let { setPendingCaptureUri(pendingCaptureUri, it); takeVideo.launch(it) } }) { Text("Video") }
                    }
                }
            })
    }

    // Icon picker for the marker being edited; it appears only while the marker dialog has a
    // marker.
    if (iconPickerOpen.value) editing.value?.let { m ->
        IconPickerDialog(iconCategories, iconPickerSearch, { iconPickerOpen.value = false }, {
            with(DefaultPinItem(scope, backend, mapView, context, m, markers, canEdit, editing, noteTitle, noteBody,
                zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, iconPickerOpen)) { Content() }
        }) { e -> IconChangeAction(m, e, scope, backend, markers, mapView, canEdit, editing, noteTitle, noteBody,
            zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, context, iconPickerOpen) }
    }
    // Icon picker for new markers: the chosen path is only remembered in selectedIconUrl and used
    // by the next drop.
    if (newIconPickerOpen.value) {
        IconPickerDialog(iconCategories, iconSearch, { newIconPickerOpen.value = false }, {
            TextButton(onClick = { selectedIconUrl.value = ""; newIconPickerOpen.value = false }) { Text("Default pin") }
        }) { e -> { selectedIconUrl.value = e.path; newIconPickerOpen.value = false } }
    }

    if (showColorPicker.value) {
        // Maps the picker target to the colour being edited; "draw" and any unknown key fall
        // through to the drawing colour.
        val current = when (colorTarget.value) {
            "fire" -> fireColor; "path" -> pathColor; "zhot" -> zColorHot; "zwarm" -> zColorWarm; "zcold" -> zColorCold; else -> drawColor
        }
        ColorPickerDialog(current.value, recentColors, { hex ->
            pickColor(recentColors, colorPrefs, colorTarget, fireColor, zColorHot, zColorWarm, zColorCold, pathColor, drawColor, showColorPicker, hex)
        }, { showColorPicker.value = false })
    }

    editingPathId.value?.let { pid ->
        AlertDialog(onDismissRequest = { editingPathId.value = null }, title = { Text("Path") },
            confirmButton = { TextButton(onClick = { scope.launch {
                // After the update the path dialog closes and the tick is bumped, so paths are
                // redrawn from the server.
                backend.updatePath(pid, pathColor.value, pathWidth.value, null); editingPathId.value = null; markersTick.value++
            } }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { scope.launch { deletePathAndRefresh(backend, pid, editingPathId, markersTick) } }) { Text("Delete") } },
            text = {
                Column {
                    TextButton(onClick = { pickColorFor("path") }) { Text("Colour ${pathColor.value}") }
                    // Text that is not an integer is ignored, so the width keeps its last valid
                    // value.
                    OutlinedTextField(pathWidth.value.toString(), { v -> v.toIntOrNull()?.let { pathWidth.value = it } }, label = { Text("Width") })
                }
            })
    }

    // Forecast dialog: unparseable inputs become 0 and are passed on to FireSpread.predict
    // unchanged.
    if (showFireParams.value) {
        AlertDialog(onDismissRequest = { showFireParams.value = false }, title = { Text("Fire forecast") },
            confirmButton = { TextButton(onClick = {
                val rings = FireSpread.predict(firePoints[0], firePoints[1], windDir.value.toDoubleOrNull() ?: 0.0, windSpeed.value.toDoubleOrNull() ?: 0.0,
                    windUnit.value, spread.value.toDoubleOrNull() ?: 0.0, hours.value.toIntOrNull() ?: 0, fireInterval.value)
                drawFire(mapView, fireColor, rings, firePoints[0])
                showFireParams.value = false; fireMode.value = false; firePoints.clear()
            }) { Text("Predict") } },
            dismissButton = { TextButton(onClick = { showFireParams.value = false }) { Text("Cancel") } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(windDir.value, { windDir.value = it }, label = { Text("Wind direction (°)") })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(windSpeed.value, { windSpeed.value = it }, label = { Text("Wind speed") }, modifier = Modifier.weight(1f))
                        TextButton(onClick = { windUnit.value = if (windUnit.value == "kph") "mph" else "kph" }) { Text(windUnit.value) }
                    }
                    OutlinedTextField(spread.value, { spread.value = it }, label = { Text("Spread (°)") })
                    OutlinedTextField(hours.value, { hours.value = it }, label = { Text("Hours") })
                    OutlinedTextField(fireInterval.value.toString(), { v -> v.toIntOrNull()?.let { fireInterval.value = it } }, label = { Text("Interval (min)") })
                    TextButton(onClick = { pickColorFor("fire") }) { Text("Fire colour") }
                }
            })
    }
}

/**
 * Returns the fallback for any colour string that parseColor rejects.
 */
private fun parseColorOr(hex: String, fallback: Int): Int = try { android.graphics.Color.parseColor(hex) } catch (_: Exception) { fallback }

// Draws the formation's paths (a Polyline for a line, a Polygon for an area or box), each tappable.
private fun drawPaths(mapView: MapView, paths: List<org.dalbelio.situationware.data.Path>, onTap: (org.dalbelio.situationware.data.Path) -> Unit) {
    // PolyOverlayWithIW covers both Polyline and Polygon, so one removal clears line and area
    // paths alike.
    mapView.overlays.removeAll { it is PolyOverlayWithIW && it.relatedObject == "path" }
    paths.forEach { p ->
        val pts = try {
            // pointsJson must be an array of {"lat": n, "lng": n} objects; for example
            // [{"lat":1.5,"lng":2.5}] gives one point. A missing key or a wrong shape throws and
            // skips that whole path.
            kotlinx.serialization.json.Json.parseToJsonElement(p.pointsJson).jsonArray.map {
                GeoPoint(it.jsonObject["lat"]!!.jsonPrimitive.double, it.jsonObject["lng"]!!.jsonPrimitive.double)
            }
        } catch (_: Exception) { return@forEach }
        val col = parseColorOr(p.color, android.graphics.Color.BLUE)
        // Only "line" gives an open Polyline; every other shape, such as "area" or "box", becomes
        // a closed Polygon with a 20 % fill of the path colour.
        val overlay: PolyOverlayWithIW = if (p.shape == "line") Polyline().apply { setOnClickListener { _, _, _ -> onTap(p); true } }
            else Polygon().apply { fillPaint.color = (col and 0xFFFFFF) or 0x33000000; setOnClickListener { _, _, _ -> onTap(p); true } }
        // The "path" tag lets the next drawPaths call find and remove these overlays.
        overlay.setPoints(pts); overlay.relatedObject = "path"; overlay.title = p.title
        overlay.outlinePaint.color = col; overlay.outlinePaint.strokeWidth = p.weight.toFloat()
        mapView.overlays.add(overlay)
    }
    mapView.invalidate()
}

// Searchable icon list: firstItem, then each matching icon of each category.
@Composable
private fun IconPickerDialog(categories: List<IconCategory>, search: MutableState<String>, onDismiss: () -> Unit,
    firstItem: @Composable LazyItemScope.() -> Unit, onPick: (IconEntry) -> () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }, title = { Text("Icons") }, text = {
        Column {
            OutlinedTextField(search.value, { search.value = it }, label = { Text("Search") })
            LazyColumn(Modifier.height(300.dp)) {
                // firstItem is always listed first, whatever the search text.
                item { firstItem() }
                categories.forEach { c ->
                    val shown = c.icons.filter { it.name.contains(search.value, ignoreCase = true) }
                    // A category header is shown only when at least one of its icons matches.
                    if (shown.isNotEmpty()) item { Text(c.category, fontWeight = FontWeight.SemiBold) }
                    // onPick(e) is called while the list is built and returns the click handler
                    // for that icon.
                    items(shown) { e -> TextButton(onClick = onPick(e)) { Text(e.name) } }
                }
            }
        }
    })
}

/**
 * Switches the map's tile source by name: "satellite" and "topo" pick fixed online sources,
 * anything else the standard street map.
 */
fun applyBaseLayer(mapView: MapView, layer: String) {
    val src = when (layer) {
        "satellite" -> object : org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase(
            "EsriWorldImagery", 0, 19, 256, "",
            arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
            "© Esri"
        ) {
            // This tile service orders the tile path as zoom, row (y), column (x), so the URL is
            // built by hand instead of using osmdroid's default zoom/x/y pattern.
            override fun getTileURLString(pMapTileIndex: Long): String =
                baseUrl + org.osmdroid.util.MapTileIndex.getZoom(pMapTileIndex) + "/" +
                    org.osmdroid.util.MapTileIndex.getY(pMapTileIndex) + "/" +
                    org.osmdroid.util.MapTileIndex.getX(pMapTileIndex)
        }
        // topo = OpenTopoMap
        "topo" -> org.osmdroid.tileprovider.tilesource.XYTileSource(
            "OpenTopoMap", 0, 17, 256, ".png",
            arrayOf("https://a.tile.opentopomap.org/", "https://b.tile.opentopomap.org/", "https://c.tile.opentopomap.org/")
        )
        // anything else = OpenStreetMap (Mapnik)
        else -> org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK
    }
    // Setting a new source makes the map load tiles from it; invalidate repaints at once.
    mapView.setTileSource(src)
    mapView.invalidate()
}

/**
 * Jumps to the last known network or GPS fix at zoom 13.5 with an animation; with no fix or no
 * permission it does nothing.
 */
fun recenterOnUser(context: Context, mapView: MapView) {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
    val last = try {
        lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (_: SecurityException) { null } ?: return
    mapView.controller.setZoom(13.5)
    mapView.controller.animateTo(GeoPoint(last.latitude, last.longitude))
}

// Sends the new icon to the backend, updates the local copy and redraws; the icon picker closes either way.
internal fun changeIcon(
    scope: CoroutineScope,
    backend: Backend,
    markers: SnapshotStateList<org.dalbelio.situationware.data.Marker>,
    mapView: MapView,
    canEditDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<org.dalbelio.situationware.data.Marker?>,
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
    m: org.dalbelio.situationware.data.Marker,
    url: String?
) {
    scope.launch {
        try {
            // A null URL is sent as an empty string, while the local copy stores null; both show
            // the default pin.
            backend.updateMarkerQueued(m.id, UpdateMarkerRequest(iconUrl = url ?: ""))
            val idx = markers.indexOfFirst { it.id == m.id }
            if (idx >= 0) {
                // Only the local copy is updated here; other devices learn of the change from the
                // backend.
                markers[idx] = markers[idx].copy(iconUrl = url)
            }
            renderMarkers(
                mapView, markers, canEditDelegate, editingDelegate, noteTitleDelegate, noteBodyDelegate,
                zUnitDelegate, zHotDelegate, zWarmDelegate, zColdDelegate, zColorHotDelegate,
                zColorWarmDelegate, zColorColdDelegate, zLockedDelegate, scope, backend, context
            )
        } catch (e: Exception) {
        }
        iconPickerOpenDelegate.value = false
    }
}

// Moves the marker to the last known network (or else GPS) position.
private fun moveMarkerHere(
    context: Context,
    scope: CoroutineScope,
    statusDelegate: MutableState<String>,
    backend: Backend,
    markers: SnapshotStateList<org.dalbelio.situationware.data.Marker>,
    mapView: MapView,
    canEditDelegate: MutableState<Boolean>,
    editingDelegate: MutableState<org.dalbelio.situationware.data.Marker?>,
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
    m: org.dalbelio.situationware.data.Marker
) {
    // Last known network fix first, then GPS; no fresh fix is requested.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    var loc: Location? = null
    try {
        loc = lm?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    } catch (e: SecurityException) {
    }
    // Without any known fix the marker stays put and the status explains why.
    if (loc == null) {
        statusDelegate.value = "Location unavailable"
        return
    }
    // Copied into a non-null val so the coroutine captures a fixed location.
    val here: Location = loc
    scope.launch {
        try {
            backend.updateMarkerQueued(m.id, UpdateMarkerRequest(here.latitude, here.longitude))
            val idx = markers.indexOfFirst { it.id == m.id }
            if (idx >= 0) {
                markers[idx] = markers[idx].copy(latitude = here.latitude, longitude = here.longitude)
            }
            renderMarkers(
                mapView, markers, canEditDelegate, editingDelegate, noteTitleDelegate, noteBodyDelegate,
                zUnitDelegate, zHotDelegate, zWarmDelegate, zColdDelegate, zColorHotDelegate,
                zColorWarmDelegate, zColorColdDelegate, zLockedDelegate, scope, backend, context
            )
        } catch (e: Exception) {
        }
        // The marker dialog closes after the attempt, whether or not the move succeeded.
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
    // An empty stack only sets a status message; no request is made.
    if (undoStack.isEmpty()) {
        statusDelegate.value = "Nothing to undo"
        return
    }
    // The entry is popped before the request runs, so a failed delete is not retried by the next
    // undo.
    val (type, id) = undoStack.removeAt(undoStack.size - 1)
    scope.launch {
        try {
            when (type) {
                "marker" -> backend.api().deleteMarker(id)
                "path" -> backend.deletePath(id)
                "overlay" -> backend.deleteOverlay(id)
            }
        } catch (e: Exception) {
        }
        // Ground overlays are removed here and the tick bump below reloads the formation, whose
        // renderOverlays adds back the overlays that still exist.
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

/** Create an empty temp file in the cache (covered by the fileprovider) and return
 *  its content Uri, used by the camera/recorder capture intents. */
private fun newCaptureUri(context: Context, ext: String): Uri {
    // mkdirs is harmless when the folder already exists.
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // nanoTime gives each capture its own file name.
    val file = File(dir, "cap_${System.nanoTime()}.$ext")
    // The authority must match the FileProvider declared in the app manifest, otherwise
    // getUriForFile throws.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Upload a freshly recorded photo/video for the marker under edit.  */
private fun uploadCapture(
    scope: CoroutineScope, editing: MutableState<org.dalbelio.situationware.data.Marker?>, context: Context,
    backend: Backend, markers: SnapshotStateList<org.dalbelio.situationware.data.Marker>, status: MutableState<String>,
    selected: MutableState<Formation?>, mapView: MapView,
    canEdit: MutableState<Boolean>, noteTitle: MutableState<String>, noteBody: MutableState<String>,
    zUnit: MutableState<String>, zHot: MutableState<String>, zWarm: MutableState<String>,
    zCold: MutableState<String>, zColorHot: MutableState<String>, zColorWarm: MutableState<String>,
    zColorCold: MutableState<String>, zLocked: MutableState<Boolean>,
    uri: Uri, fallbackName: String, fallbackMime: String,
) {
    // The marker under edit is read once, so the upload goes to the marker that was open when the
    // capture finished.
    val mk = editing.value ?: return
    scope.launch {
        try {
            // The whole capture is read into memory before the size check runs.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: run { status.value = "Couldn't read capture"; return@launch }
            // 50 × 1024 × 1024 = 52,428,800 bytes; anything larger is rejected before upload.
            if (bytes.size > 50 * 1024 * 1024) { status.value = "File too large (max 50 MB)"; return@launch }
            val mime = context.contentResolver.getType(uri) ?: fallbackMime
            // The upload always uses the fallback file name, while the MIME type comes from the
            // resolver when it knows one.
            if (!backend.uploadAttachment(mk.id, bytes, fallbackName, mime)) {
                status.value = "Upload failed"; return@launch
            }
            val f = selected.value ?: return@launch
            // The formation is fetched again so the new attachment comes back with its marker.
            val full = backend.api().formation(f.id)
            markers.clear(); markers.addAll(full.markers.orEmpty())
            renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody,
                zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
            // The dialog is pointed at the fresh copy so the new attachment shows up; it closes if
            // the marker is gone.
            editing.value = markers.find { it.id == mk.id }
        } catch (e: Exception) { status.value = "Upload failed" }
    }
}

/** Open an attachment. Server uploads need the Bearer token, so download through the
 *  DownloadManager (auth header, notification, saved under its notes or type and id). */
private fun openAttachment(backend: Backend, context: Context, a: AttachmentDto) {
    // Paths starting with "/api/" are server uploads that need the token; without a token nothing
    // happens.
    if (a.url.startsWith("/api/")) {
        val token = backend.authToken() ?: return
        try {
            val req = DownloadManager.Request(Uri.parse(backend.absoluteUrl(a.url)))
                .addRequestHeader("Authorization", "Bearer $token")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    downloadFileName(a)
                )
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            // The toast only confirms that the download was queued, not that it finished.
            android.widget.Toast.makeText(context, "Downloading…", android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { }
    } else {
        // Any other URL is handed to whatever app can view it; if none can, nothing happens.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.url))) } catch (e: Exception) { }
    }
}

/** File name for a downloaded attachment: the last segment of its notes, or type and id. */
private fun downloadFileName(a: AttachmentDto): String {
    // Strips folder parts split by either slash, so notes of "C:\\pics\\site.jpg" give "site.jpg".
    val base = a.notes?.substringAfterLast('/')?.substringAfterLast('\\')
    // Blank names and "." or ".." fall back to type and id, so type "Photo" and id 12 give
    // "photo_12".
    return base?.takeIf { it.isNotBlank() && it.trim() != "." && it.trim() != ".." }
        ?: "${a.type.lowercase()}_${a.id}"
}

/** Overlay picker result: launches the overlay upload for the selected formation. */
private fun onOverlayPicked(
    scope: CoroutineScope, selected: MutableState<Formation?>, context: Context,
    mapView: MapView, backend: Backend, undoStack: SnapshotStateList<Pair<String, Int>>,
    status: MutableState<String>, uri: Uri?,
) {
    // A cancelled picker delivers null and nothing happens; without a selected formation the pick
    // is dropped too.
    if (uri == null) return
    val f = selected.value ?: return
    scope.launch {
        placeImageOverlay(context, uri, mapView, backend, f.id, undoStack, status, scope)
    }
}

/** Persist the in-progress freehand drawing (≥2 points) as a backend path, then
 *  return to move mode. No-op for fewer points. */
private fun saveRoute(
    drawPoints: SnapshotStateList<GeoPoint>, scope: CoroutineScope,
    selected: MutableState<Formation?>, drawShape: MutableState<String>, backend: Backend,
    undoStack: SnapshotStateList<Pair<String, Int>>, mapView: MapView,
    drawColor: MutableState<String>, status: MutableState<String>,
    drawMode: MutableState<Boolean>, markersTick: MutableState<Int>,
) {
    // Needs a selected formation and at least two points; otherwise the drawing stays as it is.
    val f = selected.value ?: return
    if (drawPoints.size < 2) return
    val json = drawPoints.joinToString(",", "[", "]") {
        "{\"lat\":${it.latitude},\"lng\":${it.longitude}}"
    }
    // The shape picks the saved name: "area" gives "Area", "box" gives "Box", anything else
    // "Route".
    val name = if (drawShape.value == "area") "Area" else if (drawShape.value == "box") "Box" else "Route"
    scope.launch {
        try {
            // Paths are saved with a width of 4 and the current drawing colour; the width can be
            // changed later in the path dialog.
            val saved = backend.api().createPath(
                CreatePathRequest(f.id, name, json,
                    drawColor.value, 4,
                    drawShape.value))
            // Only a saved path gets an undo entry, because only then is its server id known.
            undoStack.add("path" to saved.id)
        } catch (e: Exception) { status.value = "Couldn't save" }
        // Cleanup runs after success and failure alike, so a failed save still ends draw mode and
        // discards the points.
        drawPoints.clear()
        // Removes the draw preview line added by preview with the "draw" tag.
        mapView.overlays.removeAll {
            (it is Polyline || it is Polygon) && it.relatedObject == "draw"
        }
        drawMode.value = false
        // Clearing the status also hides a "Couldn't save" message set just above.
        status.value = ""
        markersTick.value++   // bump the tick so the map content is reloaded
    }
}
