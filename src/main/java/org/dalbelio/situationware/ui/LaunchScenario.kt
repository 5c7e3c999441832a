/*
 * Holds suspend helpers for exercise actions, and both report errors through status instead of
 * throwing. launchScenario asks the backend to start a scenario and then calls refresh. refresh
 * sets the permission and exercise flags from the current user and, for facilitators only,
 * replaces the lists of scheduled injects and scenarios.
 */
package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.ScenarioDto
import org.dalbelio.situationware.data.ScheduledInjectDto

suspend fun launchScenario(backend: Backend,
    sc: ScenarioDto,
    scheduled: SnapshotStateList<ScheduledInjectDto>,
    scenarios: SnapshotStateList<ScenarioDto>,
    canFacilitate: MutableState<Boolean>,
    isExercise: MutableState<Boolean>,
    status: MutableState<String>,
    loaded: MutableState<Boolean>) {
    // A failed launch skips refresh, and on success the launch message overwrites any refresh
    // error.
    try { backend.api().launchScenario(sc.id); refresh(backend, scheduled, scenarios, canFacilitate, isExercise, status, loaded); status.value = "Launched ${sc.name}" }
    catch (e: Exception) { status.value = "Launch failed" }
}

suspend fun refresh(backend: Backend,
    scheduled: SnapshotStateList<ScheduledInjectDto>,
    scenarios: SnapshotStateList<ScenarioDto>,
    canFacilitate: MutableState<Boolean>,
    isExercise: MutableState<Boolean>,
    status: MutableState<String>,
    loaded: MutableState<Boolean>) {
    try {
        val me = backend.api().me()
        // A user can facilitate when they are a super admin or when their role equals "Commander"
        // exactly.
        canFacilitate.value = me.isSuperAdmin || me.role == "Commander"
        isExercise.value = me.isExercise
        // For non-facilitators the lists are left as they were, not cleared.
        if (canFacilitate.value) {
            // Clear-then-add replaces the lists once each fetch is back, so repeated or
            // overlapping refreshes never duplicate entries.
            backend.api().scheduledInjects().let { scheduled.clear(); scheduled += it }
            backend.api().scenarios().let { scenarios.clear(); scenarios += it }
        }
    } catch (e: Exception) {
        status.value = "Couldn't load exercise state"
    }
    // This sits outside the try, so loaded becomes true even when loading fails.
    loaded.value = true
}
