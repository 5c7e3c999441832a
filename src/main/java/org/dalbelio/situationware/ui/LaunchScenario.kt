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
    // Refresh runs only after the launch call returns, and status is set last, so a failing
    // refresh also shows "Launch failed".
    try { backend.api().launchScenario(sc.id); refresh(backend, scheduled, scenarios, canFacilitate, isExercise, status, loaded); status.value = "Launched ${sc.name}" }
    catch (e: Exception) { status.value = "Launch failed" }
}
