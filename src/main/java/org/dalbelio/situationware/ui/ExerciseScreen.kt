/*
 * Shows facilitator controls for an exercise: a switch for exercise mode, a text box whose message
 * is sent at once or scheduled a number of minutes ahead, and lists of scheduled injects and saved
 * scenarios. All screen state lives in remembered Compose state, and the raw state holders are
 * passed to refresh and to the per-card composables so they write to the same state this screen
 * reads. Each button launches a coroutine on the composition's scope, calls backend.api(), updates
 * local state on success and often calls refresh. Every failure is caught and reported through one
 * shared status line.
 */
package org.dalbelio.situationware.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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

/**
 * Loading runs once on first composition, so until loaded turns true the full set of controls is
 * shown whatever the user's permission.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExerciseScreen(backend: Backend, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These holders are kept as MutableState objects, not just delegated vars, because the holders
    // themselves are handed to refresh and the card composables; the delegates below read and
    // write the same holders.
    val isExerciseState = remember { mutableStateOf(false) }
    val canFacilitateState = remember { mutableStateOf(false) }
    val loadedState = remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("") }
    var isExercise by isExerciseState
    val canFacilitate by canFacilitateState
    val loaded by loadedState
    var injectText by remember { mutableStateOf("") }
    // Starts at "10", the same value the Schedule button falls back to when this field holds no
    // number.
    var delayMin by remember { mutableStateOf("10") }
    var status by statusState
    val scheduled = remember { mutableStateListOf<ScheduledInjectDto>() }
    val scenarios = remember { mutableStateListOf<ScenarioDto>() }

    // Back always exits the exercise screen.
    BackHandler { onBack() }

    // Binds the long argument list once so each button can reload with a plain refresh() call.
    suspend fun refresh() = refresh(backend, scheduled, scenarios, canFacilitateState, isExerciseState, statusState, loadedState)
    // The Unit key means this runs only on first composition, not on recomposition; the coroutine
    // is cancelled if the screen leaves composition.
    LaunchedEffect(Unit) { refresh() }

    Scaffold(topBar = { TopAppBar(title = { Text("Exercise") }, navigationIcon = { BackNavigationIcon(onBack) }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Returning from the Column lambda stops everything below from being composed, so
            // users without permission see only this line once loading has finished.
            if (loaded && !canFacilitate) {
                Text("Only a Commander or admin can run an exercise.")
                return@Column
            }

            if (isExercise) {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFB71C1C))) {
                    Text(
                        "  Exercise in progress — Start Exercise is disabled. Turn this off when done.",
                        Modifier.padding(12.dp),
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch is driven only by isExercise, which changes after the server call
                // succeeds; on failure the switch stays where it was and only the status line
                // changes.
                Switch(checked = isExercise, onCheckedChange = {
                    scope.launch {
                        try {
                            backend.api().setExercise(org.dalbelio.situationware.data.ExerciseRequest(it))
                            isExercise = it
                            status = if (it) "Exercise started — Start Exercise is now disabled"
                            else "Exercise stopped — Start Exercise is available again"
                        } catch (e: Exception) {
                            status = "Couldn't update exercise mode"
                        }
                    }
                })
                Text("  Exercise mode", fontWeight = FontWeight.SemiBold)
            }

            Text("Facilitator inject", fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = injectText,
                onValueChange = { injectText = it },
                label = { Text("Message to all participants") },
                modifier = Modifier.fillMaxWidth(),
            )
            // Blank or whitespace-only text does nothing; the trimmed text is sent, and the field
            // is cleared only after the call succeeds so a failed send keeps the message for a
            // retry.
            OutlinedButton(onClick = {
                val b = injectText.trim(); if (b.isEmpty()) return@OutlinedButton
                scope.launch {
                    try {
                        backend.api().sendInject(org.dalbelio.situationware.data.InjectRequest(b))
                        injectText = ""; status = "Inject sent"
                    } catch (e: Exception) { status = "Couldn't send inject" }
                }
            }) { Text("Send now") }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Non-digits are dropped as typed, so pasting "1a5" leaves "15"; the field can
                // still end up empty.
                OutlinedTextField(
                    value = delayMin, onValueChange = { delayMin = it.filter { c -> c.isDigit() } },
                    label = { Text("Min") }, singleLine = true, modifier = Modifier.width(80.dp),
                )
                // The delay comes from delayMin.toIntOrNull(), falling back to 10: "" gives 10,
                // "007" gives 7, and a string too long for an Int such as "99999999999" also gives
                // 10.
                OutlinedButton(onClick = {
                    val b = injectText.trim(); if (b.isEmpty()) return@OutlinedButton
                    scope.launch {
                        try {
                            backend.api().scheduleInject(
                                org.dalbelio.situationware.data.ScheduleInjectRequest(b, delayMin.toIntOrNull() ?: 10),
                            )
                            // Unlike Send now, scheduling calls refresh so the new item appears in
                            // the scheduled list below.
                            injectText = ""; status = "Scheduled"; refresh()
                        } catch (e: Exception) { status = "Couldn't schedule" }
                    }
                }) { Text("Schedule") }
            }

            // The whole section, heading included, is left out when nothing is scheduled.
            if (scheduled.isNotEmpty()) {
                Text("Scheduled injects", fontWeight = FontWeight.SemiBold)
                for (s in scheduled) {
                    Card(Modifier.fillMaxWidth()) {
                        // Body, due time and "fire now"; the row below adds cancel and save.
                        ExerciseScreenItemContent(scope, backend, s, scheduled, scenarios, canFacilitateState, isExerciseState, statusState, loadedState)
                        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Cancel reloads on success so the cancelled item leaves the list; on
                            // failure the list is left as it was.
                            OutlinedButton(onClick = { scope.launch { try { backend.api().cancelScheduled(s.id); refresh() } catch (e: Exception) { status = "Couldn't cancel" } } }) { Text("Cancel") }
                            OutlinedButton(modifier = Modifier.wrapContentWidth(), onClick = {
                                scope.launch {
                                    try {
                                        // Only the inject's body is sent; the refresh afterwards
                                        // picks up the new scenario for the Scenarios section.
                                        backend.api().scenarioFromInject(
                                            org.dalbelio.situationware.data.ScenarioFromInjectRequest(s.body),
                                        )
                                        status = "Saved as scenario"; refresh()
                                    } catch (e: Exception) { status = "Couldn't save scenario" }
                                }
                            }) { Text("Save as scenario") }
                        }
                    }
                }
            }

            if (scenarios.isNotEmpty()) {
                Text("Scenarios", fontWeight = FontWeight.SemiBold)
                for (sc in scenarios) {
                    Card(Modifier.fillMaxWidth()) {
                        // Name, inject count and Launch; the row below adds the injects' text and delete.
                        ScenarioCardContent(scope, backend, sc, scheduled, scenarios, canFacilitateState, isExerciseState, statusState, loadedState)
                        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // All inject bodies are joined one per line but cut to two lines, and
                            // weight(1f) takes the free width so the delete button sits at the
                            // row's end.
                            Text(sc.injects.joinToString("\n") { it.body }, maxLines = 2, modifier = Modifier.weight(1f))
                            OutlinedButton(onClick = { scope.launch { try { backend.api().deleteScenario(sc.id); refresh() } catch (e: Exception) { status = "Couldn't delete" } } }) { Text("x") }
                        }
                    }
                }
            }
            // One status line serves every action, so each result overwrites the previous one and
            // it stays until another action changes it.
            if (status.isNotEmpty()) {
                Text(status, color = Color(0xFF1B4F72), fontSize = 13.sp)
            }
        }
    }
}

/** The top bar's back arrow. */
@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
}
