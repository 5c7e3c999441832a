/*
 * Writes the exercise flag into observable Compose state.
 */
package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState

internal suspend fun setExerciseFlag(on: Boolean, isExercise: MutableState<Boolean>) {
    isExercise.value = on
}
