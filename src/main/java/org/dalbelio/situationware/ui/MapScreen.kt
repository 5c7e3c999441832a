package org.dalbelio.situationware.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.TeamPosition

private fun renderMarkers(
    mapView: MapView,
    markers: SnapshotStateList<org.dalbelio.situationware.data.Marker>,
    canEdit: Boolean,
    scope: CoroutineScope,
    backend: Backend,
    context: Context,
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
) {
    // Pins tagged "live" (teammates and our own location) are kept, so re-rendering markers never
    // drops or duplicates them.
    mapView.overlays.removeAll { it is Marker && it.relatedObject != "live" }
    // Only zone polygons are cleared; fire polygons tagged "fire" stay on the map.
    mapView.overlays.removeAll { it is Polygon && it.relatedObject == "zone" }
    markers.forEach { m ->
        // Concentric zones under each pin, drawn cold, warm, then hot.
        listOf(m.radiusCold to m.colorCold, m.radiusWarm to m.colorWarm, m.radiusHot to m.colorHot)
            .forEach { (r, c) ->
                if (r <= 0) return@forEach
                mapView.overlays.add(Polygon().apply {
                    // The radius goes to osmdroid as metres; zero or negative radii were skipped
                    // above.
                    points = Polygon.pointsAsCircle(GeoPoint(m.latitude, m.longitude), r)
                    relatedObject = "zone"
                    // An unparseable colour string falls back to red instead of throwing.
                    val col = try { android.graphics.Color.parseColor(c) } catch (_: Exception) { android.graphics.Color.RED }
                    // Keeps the RGB of the parsed colour and forces alpha to 0x33 (about 20%),
                    // e.g. 0xFFFF0000 fills as 0x33FF0000.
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
            isDraggable = canEdit && !m.isLocked
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            setOnMarkerClickListener { _, _ ->
                openNotes(editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, m)
                // Returning true consumes the tap, so the default info bubble doesn't open.
                true
            }
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(marker: Marker?) {}
                override fun onMarkerDragStart(marker: Marker?) {}
                override fun onMarkerDragEnd(marker: Marker?) {
                    val p = marker?.position ?: return
                    scope.launch {
                        // Only the position comes from the drag; title and notes are those
                        // captured in m when the pins were built.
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
        val iconUrl = m.iconUrl
        if (iconUrl != null) {
            scope.launch {
                val d = IconLoader.load(context, backend.absoluteUrl(iconUrl))
                // The default icon shows until this load finishes; a null result leaves it in
                // place.
                if (d != null) { pin.icon = d; mapView.invalidate() }
            }
        }
    }
    mapView.invalidate()
}

/**
 * Load every image overlay for this formation and draw it beneath the other
 * overlays. Images that fail to load or decode are skipped.
 */
private fun renderOverlays(
    scope: CoroutineScope,
    backend: Backend,
    mapView: MapView,
    formationId: Int,
) {
    scope.launch {
        val list = backend.overlays(formationId)
        // Remove old ground overlays before re-adding.
        mapView.overlays.removeAll { it is GroundOverlay }
        list.forEach { dto ->
            val bytes = backend.fetchBytes(dto.url)
            // Missing bytes or an undecodable image skips just that overlay.
            val bmp = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return@forEach
            // Index 0 puts the image first in draw order, under every other overlay.
            mapView.overlays.add(0, GroundOverlay().apply {
                setImage(bmp)
                setPosition(GeoPoint(dto.northLat, dto.westLng), GeoPoint(dto.southLat, dto.eastLng))
                // Opacity 0.8 becomes transparency 0.2; the result is clamped to 0..1.
                transparency = (1.0 - dto.opacity).toFloat().coerceIn(0f, 1f)
            })
        }
        mapView.invalidate()
    }
}
private fun drawFire(mapView: MapView, fireColor: MutableState<String>, rings: List<FireSpread.Ring>, ignition: GeoPoint) {
    mapView.overlays.removeAll { it is Polygon && it.relatedObject == "fire" }
    val fc = try { android.graphics.Color.parseColor(fireColor.value) } catch (_: Exception) { android.graphics.Color.rgb(0xE5, 0x39, 0x35) }
    // Largest ring first (behind), inner (fuller burn) on top.
    rings.sortedByDescending { it.hour }.forEachIndexed { i, r ->
        mapView.overlays.add(Polygon().apply {
            points = r.polygon
            relatedObject = "fire"
            // Alpha 0x37 over the fire colour; overlapping rings build up darker toward the
            // ignition.
            fillPaint.color = (fc and 0xFFFFFF) or 0x37000000
            // Accent the moving front (first ring).
            if (i == 0) { outlinePaint.color = android.graphics.Color.WHITE; outlinePaint.strokeWidth = 3f } else { outlinePaint.color = android.graphics.Color.TRANSPARENT; outlinePaint.strokeWidth = 0f }
        })
    }
    mapView.invalidate()
}

private fun upsertTeammate(teammatePins: MutableMap<String, Marker>, mapView: MapView, myName: MutableState<String>, p: TeamPosition) {
    val key = p.username ?: return
    if (key == myName.value) return           // don't duplicate our own pin
    val geo = GeoPoint(p.latitude, p.longitude)
    // A pin is created and added once per username; later updates only move it.
    val pin = teammatePins.getOrPut(key) {
        Marker(mapView).apply { relatedObject = "live"; title = key; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); mapView.overlays.add(this) }
    }
    pin.position = geo
    mapView.invalidate()
}

private fun showMe(mapView: MapView, myLoc: MutableState<GeoPoint?>, myPin: MutableState<Marker?>, lat: Double, lng: Double) {
    val geo = GeoPoint(lat, lng)
    myLoc.value = geo
    // Our pin is created on the first fix and reused afterwards.
    val pin = myPin.value ?: Marker(mapView).apply { relatedObject = "live"; title = "You"; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM); myPin.value = this; mapView.overlays.add(this) }
    pin.position = geo
    mapView.invalidate()
}
