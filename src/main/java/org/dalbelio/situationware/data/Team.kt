/*
 * Serializable team record; members falls back to an empty list when the decoded data omits it.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val id: String,
    val name: String,
    val joinCode: String,
    val joinPolicy: String,
    val requiresPassphrase: Boolean,
    val members: List<Member> = emptyList()
)
