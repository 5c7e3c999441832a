package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Request body for creating a new marker.
 */
@Serializable
data class CreateMarkerRequest(
    val formationId: Int,
    val title: String,
    val latitude: Double,
    val longitude: Double,
    val type: String? = "Point",
    val iconUrl: String? = null,
    val notes: String? = null
)
