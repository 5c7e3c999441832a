/*
 * Serializable login payload of team code and username, with an optional passphrase defaulting to
 * null.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val teamCode: String,
    val username: String,
    val passphrase: String? = null,
)
