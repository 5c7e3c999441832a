package org.dalbelio.situationware.data

/** Position of a team member. */
data class TeamPosition(
    val username: String? = null,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val teamId: String? = null
)
