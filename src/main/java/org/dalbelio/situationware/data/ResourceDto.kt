/*
 * Describes one resource entry as a serializable value whose optional fields may be absent from
 * decoded input.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults when decoded, so kind becomes Link and fileSize becomes 0.
 */
@Serializable
data class ResourceDto(
    val id: Int,
    val title: String,
    val description: String? = null,
    val category: String? = null,
    val kind: String = "Link",
    val url: String? = null,
    val isExternal: Boolean = false,
    val fileName: String? = null,
    val fileSize: Long = 0,
    val createdBy: String? = null,
    val createdAt: String? = null,
)
