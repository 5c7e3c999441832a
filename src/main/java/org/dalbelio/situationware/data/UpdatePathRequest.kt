/*
 * Serializable data holder for an optional path color, weight and title.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset can be set.
 */
@Serializable
data class UpdatePathRequest(
    val color: String? = null,
    val weight: Int? = null,
    val title: String? = null
)
