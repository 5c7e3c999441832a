package org.dalbelio.situationware.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapViewDisposable(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        // Pauses the map on leaving composition and releases its tile threads, which a detach from
        // the window no longer does (destroy mode is off).
        mapView.onPause()
        mapView.onDetach()
    }
}
