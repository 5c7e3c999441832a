/*
 * Holds one marker's serializable record: its position, display text, three radius bands with
 * their colours and unit, creator details and optional attachments.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, formationId, title, latitude or longitude is missing; every other field
 * falls back to the default given here.
 */
@Serializable
data class Marker(
    val id: Int,
    val formationId: Int,
    val title: String,
    val notes: String? = null,
    val type: String = "Point",
    val latitude: Double,
    val longitude: Double,
    val iconUrl: String? = null,
    val isLocked: Boolean = false,
    val radiusHot: Double = 0.0,
    val radiusWarm: Double = 0.0,
    val radiusCold: Double = 0.0,
    val colorHot: String = "#FF0000",
    val colorWarm: String = "#FFFF00",
    val colorCold: String = "#0000FF",
    val radiusUnit: String = "Meters",
    val createdBy: String? = null,
    val createdAt: String? = null,
    val attachments: List<AttachmentDto>? = null
)
