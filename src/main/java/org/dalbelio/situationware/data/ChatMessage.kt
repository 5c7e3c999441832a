/*
 * Serializable chat message record; id falls back to zero when omitted.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Int = 0,
    val senderName: String,
    val body: String,
    val sentAt: String,
)
