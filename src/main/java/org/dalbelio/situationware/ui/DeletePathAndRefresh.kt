package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState

/** Delete a path, stop editing it and trigger a redraw of the map markers. */
internal suspend fun deletePathAndRefresh(
    backend: org.dalbelio.situationware.data.Backend,
    pid: Int,
    editingPathId: MutableState<Int?>,
    markersTick: MutableState<Int>,
) {
    // Deletion runs first; if it throws, editing and markers stay unchanged.
    backend.deletePath(pid)
    editingPathId.value = null
    markersTick.value += 1
}
