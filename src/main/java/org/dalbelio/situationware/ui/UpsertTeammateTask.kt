/*
 * Suspending wrapper that passes one teammate position, the string-keyed pin map, the map view and
 * the name state to upsertTeammate.
 */
package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.dalbelio.situationware.data.TeamPosition

internal suspend fun upsertTeammateTask(
    p: TeamPosition,
    teammatePins: MutableMap<String, Marker>,
    mapView: MapView,
    myName: MutableState<String>,
) {
    upsertTeammate(teammatePins, mapView, myName, p)
}
