package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState

// Bumps markersTick so the markers are redrawn.
private suspend fun incrementMarkersTick(markersTick: MutableState<Int>)  {
    // Private, so it is visible only inside this file.
    markersTick.value = markersTick.value + 1
}
