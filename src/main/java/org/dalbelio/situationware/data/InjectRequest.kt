/*
 * Serializable text body with optional lat, lng and formationId, each defaulting to null.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class InjectRequest(
    val body: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val formationId: Int? = null,
)
