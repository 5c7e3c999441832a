/*
 * Serializable request body that carries the text of one chat message.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class SendChatRequest(val body: String)
