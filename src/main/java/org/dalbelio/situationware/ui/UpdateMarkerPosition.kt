/*
 * Sends a marker's new latitude and longitude to the backend's queued update. Any exception is
 * swallowed, so a failed move gives no status or retry.
 */
package org.dalbelio.situationware.ui

import org.osmdroid.util.GeoPoint
import org.dalbelio.situationware.data.UpdateMarkerRequest

internal suspend fun updateMarkerPosition(backend: org.dalbelio.situationware.data.Backend, marker: org.dalbelio.situationware.data.Marker, point: GeoPoint) {
    try {
        backend.updateMarkerQueued(marker.id, UpdateMarkerRequest(point.latitude, point.longitude))
    } catch (_: Exception) {
        // Failed to update marker position
    }
}
