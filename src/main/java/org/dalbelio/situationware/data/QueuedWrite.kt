/*
 * Serializable record of one queued write, holding a method, a path and a body that is null when
 * none is given.
 */
package org.dalbelio.situationware.data

import kotlinx.serialization.Serializable

@Serializable
data class QueuedWrite(val method: String, val path: String, val body: String? = null)
