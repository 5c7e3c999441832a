/*
 * Keeps the shown coordinates in step with the map: each scroll or zoom event calls
 * updateCoordinates with the map view and both text states.
 */
package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class MapScrollZoomListener(private val mapView: MapView, private val coordFmt: MutableState<String>, private val centerCoord: MutableState<String>) : MapListener {
    override fun onScroll(e: ScrollEvent): Boolean {
        updateCoordinates(mapView, coordFmt, centerCoord)
        // Returning false leaves the event unconsumed, so other map listeners still get it.
        return false
    }
    override fun onZoom(e: ZoomEvent): Boolean {
        updateCoordinates(mapView, coordFmt, centerCoord)
        return false
    }
}
