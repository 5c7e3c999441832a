/*
 * Serializable scheduled inject record, whose due time may be absent and then defaults to null.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledInjectDto(val id: Int, val body: String, val dueAt: String? = null)
