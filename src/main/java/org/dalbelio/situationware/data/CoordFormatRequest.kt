/*
 * Serializable wrapper holding a single format string, required when decoding.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class CoordFormatRequest(
    val format: String,
)
