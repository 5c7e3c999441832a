/*
 * Checks that SituationHubClient delivers live events through the hub served by the stub rule's
 * server. client signs a user in, starts a hub connection for team t1 and a formation, and records
 * the client so the After hook stops every one of them. Each test sleeps briefly so the
 * connections have joined before an event is sent. It then polls a blocking queue, filled from the
 * client's callback, with a five-second limit.
 */
package org.dalbelio.situationware

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.dalbelio.situationware.data.CreateMarkerRequest
import org.dalbelio.situationware.data.ExerciseRequest
import org.dalbelio.situationware.data.SituationHubClient
import org.dalbelio.situationware.data.TeamPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's SituationHubClient against the stand-in's hub. */
@RunWith(RobolectricTestRunner::class)
class HubTest {
    @get:Rule val stub = Stub()
    @get:Rule val compose = createEmptyComposeRule()
    private val clients = mutableListOf<SituationHubClient>()
    private fun client(user: String, formation: Int = 0) =
        SituationHubClient(stub.url, stub.signIn(user)).also { clients += it; it.start("t1", formation) }

    /**
     * Stops every client made by client, so no hub connection outlives its test.
     */
    @After fun stopClients() = clients.forEach { it.stop() }

    @Test fun positionReachesTheRestOfTheTeam() {
        val got = LinkedBlockingQueue<TeamPosition>()
        val a = client("commander")
        client("responder").onPosition = { got.add(it) }
        // The pause lets both connections join before the position is sent, so the listener is
        // already connected when it goes out.
        Thread.sleep(300)
        a.sendPosition(TeamPosition("commander", 51.5, -0.1, "t1"))
        assertEquals(TeamPosition("commander", 51.5, -0.1, "t1"), got.poll(5, SECONDS))
    }

    @Test fun markerCreatedThenDeletedReachesTheFormation() {
        val shared = LinkedBlockingQueue<Int>(); val removed = LinkedBlockingQueue<Int>()
        // Formation 1 matches the formation given to the marker created below, so the create and
        // delete pushes reach this client.
        client("responder", formation = 1).apply { onMarker = { shared.add(it.id) }; onMarkerRemoved = { removed.add(it) } }
        Thread.sleep(300)
        val id = runBlocking { stub.backend.api().createMarker(CreateMarkerRequest(1, "Smoke", 51.5, -0.1)).id }
        assertEquals(id, shared.poll(5, SECONDS))
        runBlocking { stub.backend.api().deleteMarker(id) }
        assertEquals(id, removed.poll(5, SECONDS))
    }

    @Test fun exerciseStateReachesTheTeam() {
        val got = LinkedBlockingQueue<Boolean>()
        client("responder").onExercise = { got.add(it) }
        Thread.sleep(300)
        runBlocking { stub.backend.api().setExercise(ExerciseRequest(true)) }
        assertEquals(true, got.poll(5, SECONDS))
    }

    /** Leaving the map while its hub is still connecting leaves no connection behind. */
    @Test fun aHubStillConnectingWhenTheMapClosesIsStopped() {
        // The one-second reply delay keeps the map's hub still connecting when the activity closes
        // 1.5 s in. The 3 s wait afterwards lets any late connection finish before the count must
        // be zero.
        stub.signIn(); stub.server.replyDelayMs = 1000
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Training Ground")
            Thread.sleep(1500); compose.waitForIdle()
        }
        Thread.sleep(3000)
        assertEquals(0, stub.server.hubConnections)
    }
}
