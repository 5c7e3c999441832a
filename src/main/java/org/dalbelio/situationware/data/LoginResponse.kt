/*
 * Holds a login reply: a token, its expiry string and the member.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val expiresUtc: String,
    val member: Member,
)
