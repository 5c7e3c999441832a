/*
 * Serializable single-boolean state; isExercise defaults to false, so decoding may omit it.
 */
package org.dalbelio.situationware.data

@kotlinx.serialization.Serializable
data class ExerciseState(val isExercise: Boolean = false)
