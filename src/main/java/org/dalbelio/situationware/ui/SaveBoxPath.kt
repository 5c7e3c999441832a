/*
 * Creates a "Box" path on the backend from the given JSON and the current color, pushes its id
 * onto the undo stack tagged "path", and reports a failed save through status.
 */
package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.CreatePathRequest

internal suspend fun saveBoxPath(
    backend: Backend,
    fid: Int,
    json: String,
    undoStack: SnapshotStateList<Pair<String, Int>>,
    curColor: State<String>,
    status: MutableState<String>,
    markersTick: MutableState<Int>
) {
    try {
        val cp = backend.api().createPath(
            CreatePathRequest(
                fid,
                "Box",
                json,
                curColor.value,
                4,
                "box"
            )
        )
        undoStack.add("path" to cp.id)
    } catch (e: Exception) {
        status.value = "Couldn't save"
    }
    // Runs after both success and failure, so the markers are redrawn either way.
    markersTick.value = markersTick.value + 1
}
