/*
 * Serializable payload holding a body and a delay in minutes; both fields are required.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleInjectRequest(
    val body: String,
    val delayMinutes: Int,
)
