package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/** One coordinate pick: an image point (sx, sy) and its GPS point (gx = longitude, gy = latitude). */
@Serializable
data class GpsAnchor(val sx: Double, val sy: Double, val gx: Double, val gy: Double)
