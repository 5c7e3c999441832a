/*
 * Serializable inject pairing a body with an offset in minutes; both fields are required.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class ScenarioInjectDto(
    val offsetMinutes: Int,
    val body: String,
)
