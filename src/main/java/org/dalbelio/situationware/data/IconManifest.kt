/*
 * Serializable icon manifest whose absent fields decode as zero count and empty categories.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class IconManifest(
    val count: Int = 0,
    val categories: List<IconCategory> = emptyList()
)
