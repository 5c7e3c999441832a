/*
 * Holds a decoded geocoding address; a missing address field decodes as an empty string.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeResult(
    val address: String = ""
)
