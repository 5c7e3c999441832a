/*
 * Groups icon entries under a required category name; absent icons decode as empty.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class IconCategory(
    val category: String,
    val icons: List<IconEntry> = emptyList()
)
