/*
 * Renders one scenario as a card row, with its name and inject count on the left and a Launch
 * button on the right. Pressing the button calls launchScenario in a coroutine on the caller's
 * scope. The backend, the scenario and the caller's mutable lists and flags are passed on to that
 * call unchanged.
 */
package org.dalbelio.situationware.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.ScenarioDto
import org.dalbelio.situationware.data.ScheduledInjectDto

@Composable
internal fun ColumnScope.ScenarioCardContent(
  scope: kotlinx.coroutines.CoroutineScope,
  backend: Backend,
  dto: ScenarioDto,
  scheduled: SnapshotStateList<ScheduledInjectDto>,
  scenarios: SnapshotStateList<ScenarioDto>,
  canFacilitate: MutableState<Boolean>,
  isExercise: MutableState<Boolean>,
  status: MutableState<String>,
  loaded: MutableState<Boolean>,
) {
  androidx.compose.foundation.layout.Row(
    modifier = Modifier.padding(8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight(1f) makes the text column fill the width left over, which pins the button to the
    // right edge.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(dto.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
      // The label is the size of the injects list, so three entries show as "3 injects".
      Text(
        "${dto.injects.size} injects",
        fontSize = 11.sp,
        color = Color.Gray,
      )
    }
    OutlinedButton(onClick = {
      scope.launch {
        // Each click starts its own coroutine, so repeated clicks can run launches at the same
        // time.
        launchScenario(backend, dto, scheduled, scenarios, canFacilitate, isExercise, status, loaded)
      }
    }) { Text("Launch") }
  }
}
