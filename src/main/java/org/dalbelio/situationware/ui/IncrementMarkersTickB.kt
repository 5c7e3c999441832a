package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState

// Bumps markersTick so the markers are redrawn.
private suspend fun incrementMarkersTick(markersTick: MutableState<Int>)  {
    // Same name as the other file's copy; private keeps them from clashing.
    markersTick.value = markersTick.value + 1
}
