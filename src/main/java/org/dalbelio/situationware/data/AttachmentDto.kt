/*
 * Serializable attachment record; every field has a default, so kotlinx decoding tolerates missing
 * keys.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val id: Int = 0,
    val type: String = "Link",
    val url: String = "",
    val notes: String? = null
)
