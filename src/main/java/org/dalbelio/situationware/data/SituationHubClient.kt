/*
 * Wraps a SignalR connection to the situation hub and turns hub events into Kotlin callbacks.
 * start builds the connection, binds each event to one of the public callback fields, blocks until
 * connected, then joins the team and formation groups. Handlers read the callback fields when an
 * event arrives, so callbacks can be set or replaced at any time. All outgoing calls go through
 * safeSend and are dropped unless the connection is up. stop blocks until the connection closes
 * and then clears it.
 */
package org.dalbelio.situationware.data

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

import io.reactivex.rxjava3.core.Single

class SituationHubClient(baseUrl: String, private val token: String) {
    private val url = baseUrl.trimEnd('/') + "/hubs/situation"
    private var hub: HubConnection? = null

    var onPosition: ((TeamPosition) -> Unit)? = null
    var onMarker: ((SharedMarker) -> Unit)? = null
    var onMarkerRemoved: ((Int) -> Unit)? = null
    var onChat: ((ChatBroadcast) -> Unit)? = null
    var onExercise: ((Boolean) -> Unit)? = null

    fun start(teamId: String?, formationId: Int) {
        val h = HubConnectionBuilder.create(url)
            .withAccessTokenProvider(Single.defer { Single.just(token) })
            .build()

        // Explicit types: Java overload resolution can't infer the bare lambda.
        h.on("PositionUpdated", { p: TeamPosition -> onPosition?.invoke(p) }, TeamPosition::class.java)
        h.on("MarkerShared", { m: SharedMarker -> onMarker?.invoke(m) }, SharedMarker::class.java)
        // Only the id is taken from the removal payload and passed on.
        h.on("MarkerRemoved", { x: MarkerRef -> onMarkerRemoved?.invoke(x.id) }, MarkerRef::class.java)
        h.on("ChatReceived", { c: ChatBroadcast -> onChat?.invoke(c) }, ChatBroadcast::class.java)
        h.on("ExerciseState", { s: ExerciseState -> onExercise?.invoke(s.isExercise) }, ExerciseState::class.java)

        // If connecting throws, hub is never assigned, so later sends are silently dropped.
        h.start().blockingAwait()
        hub = h
        if (!teamId.isNullOrEmpty()) safeSend("JoinTeam", teamId)
        if (formationId > 0) safeSend("JoinFormation", formationId)
    }

    fun switchFormation(oldId: Int, newId: Int) {
        // The old group is left before the new one is joined, and non-positive ids are skipped.
        if (oldId > 0) safeSend("LeaveFormation", oldId)
        if (newId > 0) safeSend("JoinFormation", newId)
    }

    fun sendPosition(p: TeamPosition) {
        safeSend("UpdatePosition", p)
    }

    fun stop() {
        // Stop errors are ignored, and hub is cleared either way.
        try { hub?.stop()?.blockingAwait() } catch (_: Exception) {}
        hub = null
    }

    // Sends only while connected; send failures are swallowed.
    private fun safeSend(method: String, arg: Any) {
        val h = hub ?: return
        if (h.connectionState != HubConnectionState.CONNECTED) return
        try {
            h.send(method, arg)
        } catch (_: Exception) { /* disconnected mid-send — dropped */ }
    }
}
