/*
 * Request payload for creating a formation, with a map center and optional zoom.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Missing notes decode as null and a missing zoomLevel as 13.
 */
@Serializable
data class CreateFormationRequest(
    val title: String,
    val notes: String? = null,
    val centerLatitude: Double,
    val centerLongitude: Double,
    val zoomLevel: Int? = 13
)
