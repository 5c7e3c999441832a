/*
 * Serializable request whose points travel as raw JSON text; shape alone defaults to null.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatePathRequest(
    val formationId: Int,
    val title: String?,
    val pointsJson: String,
    val color: String?,
    val weight: Int,
    val shape: String? = null,
)
