/*
 * Serializable single-boolean payload; decoding fails unless the on field is present.
 */
package org.dalbelio.situationware.data

@kotlinx.serialization.Serializable
data class ExerciseRequest(val on: Boolean)
