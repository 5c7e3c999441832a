package org.dalbelio.situationware.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.CreateFormationRequest
import org.dalbelio.situationware.data.CreateMarkerRequest
import org.dalbelio.situationware.data.Formation
import org.dalbelio.situationware.data.SituationHubClient
import org.dalbelio.situationware.data.TeamPosition

@Composable
fun MapScreen(backend: Backend, label: String? = null, teamId: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val formations = remember { mutableStateListOf<Formation>() }
    val selected = remember { mutableStateOf<Formation?>(null) }
    val markers = remember { mutableStateListOf<org.dalbelio.situationware.data.Marker>() }
    val selectedIconUrl = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<org.dalbelio.situationware.data.Marker?>(null) }
    val noteTitle = remember { mutableStateOf("") }
    val noteBody = remember { mutableStateOf("") }

    // Zones: hot/warm/cold thresholds and their colours.
    val zUnit = remember { mutableStateOf("m/s") }
    val zHot = remember { mutableStateOf("9") }
    val zWarm = remember { mutableStateOf("6") }
    val zCold = remember { mutableStateOf("3") }
    val zColorHot = remember { mutableStateOf("#ff1744") }
    val zColorWarm = remember { mutableStateOf("#ffd400") }
    val zColorCold = remember { mutableStateOf("#00e5ff") }
    val zLocked = remember { mutableStateOf(false) }
    val canEdit = remember { mutableStateOf(false) }
    val undoStack = remember { mutableStateListOf<Pair<String, Int>>() } // (kind, id)
    val mapView = remember { MapView(context) }
    // live team positions and the user's own location pin
    val hub = remember { mutableStateOf<SituationHubClient?>(null) }
    val myLoc = remember { mutableStateOf<GeoPoint?>(null) }
    val myPin = remember { mutableStateOf<Marker?>(null) }
    val myName = remember { mutableStateOf(label ?: "Field user") }
    val myTeamId = remember { mutableStateOf(teamId ?: "alpha") }
    val locListener = remember { mutableStateOf<LocationListener?>(null) }
    val centeredOnUser = remember { mutableStateOf(false) }
    val panned = remember { mutableStateOf(false) }

    fun dropMarkerAt(lat: Double, lng: Double) {
        // Without edit rights, a drop is ignored silently.
        if (!canEdit.value) return
        scope.launch {
            try {
                // With no formation selected, the first drop creates a formation centred on the
                // point at the current zoom. It then creates the marker directly through the API
                // rather than the queue, and returns before the local list, undo stack and
                // rendering steps below.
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
                val m = backend.createMarkerQueued(
                    CreateMarkerRequest(formation.id, "Marker", lat, lng, "Point", selectedIconUrl.value)
                )
                // Only markers the server returned go on the undo stack; a queued marker (null
                // result) gets no undo entry.
                m?.let { undoStack.add("marker" to it.id) }
                val shown = m ?: org.dalbelio.situationware.data.Marker(
                    id = -((System.currentTimeMillis() % 1_000_000_000).toInt()),      // temporary local id
                    formationId = formation.id, labelText = "Marker",
                    geometryType = "Point", lat = lat, lng = lng, iconUrl = selectedIconUrl.value
                )
                markers.add(shown)
                renderMarkers(mapView, markers, canEdit, editing, noteTitle, noteBody, zUnit, zHot, zWarm, zCold, zColorHot, zColorWarm, zColorCold, zLocked, scope, backend, context)
                // The marker is still drawn from its placeholder while offline; this message tells
                // the user it only exists locally for now.
                if (m == null) status.value = "Offline — marker queued, will sync on reconnect"
            } catch (_: Exception) { status.value = "Couldn't add marker" }
        }
    }

    fun addAtCenter() {
        val center = mapView.mapCenter
        dropMarkerAt(center.latitude, center.longitude)
    }

    fun applyBaseLayer(mapView: MapView, layer: String) {
        val src = when (layer) {
            "satellite" -> object : org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase(
                "EsriWorldImagery", 0, 19, 256, "",
                arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
                "© Esri"
            ) {
                // This source builds tile paths as zoom/y/x, the reverse of the usual zoom/x/y
                // order.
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
        mapView.setTileSource(src)
        mapView.invalidate()
    }

    fun recenterOnUser(mapView: MapView) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // The network fix is tried before GPS. A missing permission or no stored fix ends the call
        // without moving the map.
        val last = try {
            lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (_: SecurityException) { null } ?: return
        mapView.controller.setZoom(13.5)
        mapView.controller.animateTo(GeoPoint(last.latitude, last.longitude))
    }

    // ── live location: permission check and device location updates ──
    fun startLocation() {
        // Either fine or coarse permission is enough. Without either, nothing is registered and
        // the map stays where it is.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                showMe(loc.latitude, loc.longitude)
                // The first fix zooms to 13.5 and centres once. Later fixes keep the map centred
                // only while panned is false.
                val firstFix = !centeredOnUser.value
                if (firstFix) {
                    centeredOnUser.value = true
                    mapView.controller.setZoom(13.5)
                    mapView.controller.setCenter(GeoPoint(loc.latitude, loc.longitude))
                } else if (!panned.value) {
                    mapView.controller.setCenter(GeoPoint(loc.latitude, loc.longitude))
                }
                // A position is sent only while a hub client exists; with a null hub the fix is
                // shown locally and not shared.
                hub.value?.sendPosition(
                    TeamPosition(myName.value, loc.latitude, loc.longitude, myTeamId.value)
                )
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        locListener.value = listener
        try {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                // Updates come at most every 5 s and 5 m per provider. They are delivered on the
                // main looper, so the map calls in the listener run on the UI thread.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 5f, listener, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, listener, Looper.getMainLooper())
            // Feeding the last known fix through the listener centres the map at once instead of
            // waiting for the first update.
            val last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (last != null) listener.onLocationChanged(last)
        } catch (_: SecurityException) { }
    }

}
