package org.dalbelio.situationware.ui

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapViewDisposable(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        // Only pauses the map on leaving composition; nothing else is released.
        mapView.onPause()
    }
}
