/*
 * Describes a formation with map center, zoom level, team and optional marker and path lists,
 * serializable through kotlinx.serialization.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take the defaults below, so markers and paths stay null rather
 * than empty.
 */
@Serializable
data class Formation(
    val id: Int,
    val title: String,
    val notes: String? = null,
    val tags: String? = null,
    val centerLatitude: Double = 0.0,
    val centerLongitude: Double = 0.0,
    val zoomLevel: Int = 13,
    val teamId: String? = null,
    val updatedAt: String? = null,
    val markerCount: Int = 0,
    val markers: List<Marker>? = null,
    val paths: List<Path>? = null
)
