/*
 * Renders one scheduled inject as a row holding its text, an optional due time and a button that
 * fires it at once. Tapping the button starts a coroutine in the caller's scope that runs
 * launchScheduledInject. That function sends the inject body, cancels the schedule, and then
 * reloads the shared lists and flags through refresh. The caller supplies every state holder, so
 * the screen that owns them sees each update.
 */
package org.dalbelio.situationware.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.ScenarioDto
import org.dalbelio.situationware.data.ScheduledInjectDto

// Card content for one scheduled inject: body, optional due time and an action button.
@Composable
fun ColumnScope.ExerciseScreenItemContent(
    scope: CoroutineScope,
    backend: Backend,
    dto: ScheduledInjectDto,
    scheduled: SnapshotStateList<ScheduledInjectDto>,
    scenarios: SnapshotStateList<ScenarioDto>,
    canFacilitate: MutableState<Boolean>,
    isExercise: MutableState<Boolean>,
    status: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this column the width left over, which keeps the button at the right
        // edge however long the body is.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = dto.body, fontSize = 14.sp)
            // When dueAt is null, no due line is drawn and only the body shows.
            dto.dueAt?.let {
                // ISO timestamp shown as "date HH:mm"
                val pretty = it.substringBefore('T') + " " + it.substringAfter('T').take(5)
                Text(text = "due $pretty", fontSize = 11.sp, color = Color.Gray)
            }
        }
        // The click returns at once because the work runs in a coroutine, so repeated taps start
        // separate sends.
        IconButton(onClick = {
            scope.launch {
                launchScheduledInject(
                    backend, dto, scheduled, scenarios,
                    canFacilitate, isExercise, status, loaded
                )
            }
        }) {
            FireNowIcon()
        }
    }
}

// Sends this scheduled inject now and drops its schedule.
internal suspend fun launchScheduledInject(
    backend: Backend,
    dto: ScheduledInjectDto,
    scheduled: SnapshotStateList<ScheduledInjectDto>,
    scenarios: SnapshotStateList<ScenarioDto>,
    canFacilitate: MutableState<Boolean>,
    isExercise: MutableState<Boolean>,
    status: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    try {
        // The send runs before the cancel, so if it throws, the cancel is skipped and the schedule
        // stays in place.
        backend.api().sendInject(org.dalbelio.situationware.data.InjectRequest(dto.body))
        backend.api().cancelScheduled(dto.id)
        // If the cancel throws after a successful send, no refresh happens and the status reports
        // a failed send.
        refresh(backend, scheduled, scenarios, canFacilitate, isExercise, status, loaded)
        // This line runs after refresh, so it replaces any load-failure message that refresh
        // wrote.
        status.value = "Inject sent"
    } catch (e: Exception) { status.value = "Couldn't send inject" }
}

@Composable
private fun FireNowIcon() {
    Icon(Icons.Default.PlayArrow, contentDescription = "Fire now")
}
