/*
 * Drives MainActivity under Robolectric with Compose test rules to check login routing, how
 * sign-in persists, and the offline write queue. The stub rule supplies the backend and the server
 * state that each test signs into, takes offline or slows down, while compose waits for visible
 * text. The queue tests write while offline, inspect the persisted queue file, and then reconnect
 * and check what the server received.
 */
package org.dalbelio.situationware

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.dalbelio.situationware.data.CreateMarkerRequest
import org.dalbelio.situationware.data.UpdateMarkerRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val stub = Stub()
    @get:Rule val compose = createEmptyComposeRule()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    @Test fun startShowsLoginWithoutTokenAndMapWithOne() {
        // There are two launches: without a token the first one lands on login, and after
        // stub.signIn a fresh launch opens the map directly.
        launch().use { compose.waitForText("Sign in") }
        stub.signIn()
        launch().use { compose.waitForText("Training Ground") }
    }

    @Test fun signInReachesTheMapAndPersists() {
        runBlocking { stub.backend.setBaseUrl("https://app.example") }
        launch().use {
            compose.waitForText("Server URL")
            stub.signInThroughScreen(compose, "commander", stub.server.passphrase)
            compose.waitForText("Training Ground")
        }
        // The URL used at sign-in replaces the base URL set beforehand, and the map reopening
        // without signing in again shows that the token persisted.
        assertEquals(stub.url, stub.backend.currentBaseUrl)
        launch().use { compose.waitForText("Training Ground") }
    }

    @Test fun wrongPassphraseAndEmptyFieldStayOnLogin() {
        launch().use {
            compose.waitForText("Server URL")
            stub.signInThroughScreen(compose, "commander", "wrong")
            compose.waitForText("Wrong team code, username or passphrase")
            // The passphrase field is restored but the field at index 2 is blanked, so the
            // required-field message must appear instead of the wrong-credentials one.
            compose.onAllNodes(hasSetTextAction())[3].performTextReplacement(stub.server.passphrase)
            compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("")
            compose.onAllNodes(hasText("Sign in"))[1].performClick()
            compose.waitForText("are required")
        }
        assertTrue(!stub.backend.isLoggedIn())
    }

    @Test fun offlineWritesQueueInOrderAndReplayAtNextStart() {
        stub.signIn()
        stub.online(false)
        runBlocking {
            stub.backend.sendChatQueued("Offline hello")
            stub.backend.updateMarkerQueued(1, UpdateMarkerRequest(title = "Renamed offline"))
            stub.backend.createMarkerQueued(CreateMarkerRequest(1, "Queued marker", 51.5, -0.1))
            stub.backend.deleteMarkerQueued(9999)
        }
        // Four writes of different kinds are held while offline, and the queue file must keep them
        // in call order: the chat before marker 1's update, and the create before the delete of
        // 9999.
        assertEquals(4, stub.backend.pendingCount())
        val queue = File(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "write-queue.json").readText()
        assertTrue(queue.indexOf("api/chat") < queue.indexOf("api/markers/1") && queue.indexOf("api/markers\"") < queue.indexOf("9999"))
        stub.online(true)
        // Starting the activity after reconnecting replays the queue, and the test expects exactly
        // one entry to be left pending.
        launch().use { compose.waitUntil(10_000) { stub.backend.pendingCount() == 1 } }
        assertEquals("Offline hello", stub.server.chat.last().body)
        assertEquals("Renamed offline", stub.server.markers.first { it.id == 1 }.title)
        assertTrue(stub.server.markers.any { it.title == "Queued marker" })
    }

    @Test fun writesQueuedTogetherOrDuringAFlushAreAllKept() {
        stub.signIn()
        stub.online(false)
        runBlocking {
            (1..10).map { launch(Dispatchers.IO) { stub.backend.sendChatQueued("m$it") } }.joinAll()
            assertEquals(10, stub.backend.pendingCount())
            // Replies take 200 ms each and the backend goes offline 300 ms into the flush, so the
            // chat queued meanwhile arrives while the flush is running. It must be kept: one entry
            // is left, and every m1 to m10 reached the server.
            stub.online(true); stub.server.replyDelayMs = 200
            val flush = async { stub.backend.flushQueue() }
            delay(300); stub.online(false)
            stub.backend.sendChatQueued("During the flush")
            flush.await()
        }
        assertEquals(1, stub.backend.pendingCount())
        assertEquals((1..10).map { "m$it" }.toSet(), stub.server.chat.map { it.body }.filter { it.matches(Regex("m\\d+")) }.toSet())
    }
}
