/*
 * Serializable path record linked to a formation id, with points kept as raw JSON text and shape
 * defaulting to "line".
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class Path(
    val id: Int,
    val formationId: Int,
    val title: String,
    val pointsJson: String,
    val color: String,
    val weight: Int,
    val shape: String = "line"
)
