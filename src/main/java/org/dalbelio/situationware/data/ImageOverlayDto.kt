package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/** An image georeferenced onto the map by its bounding box. */
@Serializable
data class ImageOverlayDto(
    val id: Int,
    val formationId: Int,
    val title: String = "Overlay",
    val southLat: Double = 0.0,
    val westLng: Double = 0.0,
    val northLat: Double = 0.0,
    val eastLng: Double = 0.0,
    val opacity: Double = 0.65,
    val url: String = ""        // URL to the image asset
)
