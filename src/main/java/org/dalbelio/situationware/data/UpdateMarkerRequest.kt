/*
 * Holds thirteen optional marker fields (position, title, notes, icon, three radii and colors,
 * radius unit, lock flag), each nullable and defaulting to null.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Because every property has a null default, kotlinx.serialization can decode input that leaves
 * out any of them.
 */
@Serializable
data class UpdateMarkerRequest(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val title: String? = null,
    val notes: String? = null,
    val iconUrl: String? = null,
    val radiusHot: Double? = null,
    val radiusWarm: Double? = null,
    val radiusCold: Double? = null,
    val colorHot: String? = null,
    val colorWarm: String? = null,
    val colorCold: String? = null,
    val radiusUnit: String? = null,
    val isLocked: Boolean? = null
)
