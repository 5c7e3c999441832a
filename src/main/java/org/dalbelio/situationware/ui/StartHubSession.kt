package org.dalbelio.situationware.ui

import androidx.compose.runtime.MutableState
import org.dalbelio.situationware.data.Member
import org.dalbelio.situationware.data.SituationHubClient

// Failures from start() are ignored; the hub is only stored once start() succeeds.
internal suspend fun startHubSession(
    client: SituationHubClient,
    me: Member,
    joinedFormation: MutableState<Int?>,
    hub: MutableState<SituationHubClient?>,
) {
    try {
        // No joined formation (null) is passed to start() as 0.
        client.start(me.teamId, joinedFormation.value ?: 0)
        // Runs only after start() returns, so a failed start leaves hub as it was.
        hub.value = client
    } catch (e: Exception) {
    }
}
