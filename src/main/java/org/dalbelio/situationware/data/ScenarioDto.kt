/*
 * Serializable scenario with an id and name; a missing injects field decodes to an empty list.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class ScenarioDto(
    val id: Int,
    val name: String,
    val injects: List<ScenarioInjectDto> = emptyList(),
)
