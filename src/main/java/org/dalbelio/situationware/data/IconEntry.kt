/*
 * Serializable pair of icon name and path, both required when decoding.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class IconEntry(
    val name: String,
    val path: String
)
