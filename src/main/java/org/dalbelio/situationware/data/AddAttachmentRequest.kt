/*
 * Serializable payload describing one attachment to add: type, URL and nullable notes.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class AddAttachmentRequest(
    val type: String,
    val url: String,
    val notes: String?
)
