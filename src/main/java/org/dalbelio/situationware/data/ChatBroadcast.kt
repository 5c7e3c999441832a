/*
 * Plain chat message holder; every field has a default, so it can be built without arguments.
 */
package org.dalbelio.situationware.data

data class ChatBroadcast(
    val id: Long = 0,
    val teamId: String? = null,
    val senderName: String? = null,
    val body: String? = null,
    val sentAt: String? = null
)
