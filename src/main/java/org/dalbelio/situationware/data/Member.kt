/*
 * Describes a team member with role, flags and coordinate-format preference.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their defaults, such as coordinate format mgrs.
 */
@Serializable
data class Member(
    val id: Int,
    val username: String,
    val displayName: String? = null,
    val teamId: String,
    val role: String,
    val isSuperAdmin: Boolean = false,
    val isExercise: Boolean = false,
    val defaultCoordFormat: String = "mgrs",
)
