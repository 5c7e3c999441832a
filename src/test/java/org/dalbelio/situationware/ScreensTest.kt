/*
 * Drives MainActivity in Robolectric through a Compose rule while the Stub rule runs StubServer,
 * and checks both what the screens show and what the server recorded in its lists. openMap signs
 * in through the API before launch, so the activity opens on the seeded formation's map, titled
 * Training Ground, rather than the login screen. Screens are then reached from the map's menu or
 * chat button, and back() waits for the map again. stub.online(false) changes only the network
 * Android reports, and StubServer keeps answering.
 */
package org.dalbelio.situationware

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat, Exercise and Resources as AppRoot joins them, from the map. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val stub = Stub()
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Returned so each test's use block closes the activity at its end.
     */
    private fun openMap(user: String = "commander"): ActivityScenario<MainActivity> {
        stub.signIn(user)
        return ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("Training Ground") }
    }
    private fun fromMenu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun back() { compose.onNodeWithContentDescription("Back").performClick(); compose.waitForText("Training Ground") }

    @Test fun chatLoadsSendsQueuesReceivesLiveAndGoesBack() = openMap().use {
        compose.onNodeWithContentDescription("Open Chat").performClick()
        compose.waitForText("Welcome to the exercise")
        // Pressing Send with an empty field must leave the server's chat list unchanged.
        val count = stub.server.chat.size
        compose.onNodeWithText("Send").performClick()
        compose.waitForIdle(); assertEquals(count, stub.server.chat.size)
        compose.onNode(hasSetTextAction()).performTextInput("On scene")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("On scene"); assertEquals("On scene", stub.server.chat.last().body)
        // Another member's message arrives over the hub.
        val other = stub.signIn("responder").also { stub.signIn() }
        Thread.sleep(500)
        // Each signIn call above stored its token in the app's Backend, the commander's last, so
        // the app stays signed in as commander. other keeps the responder's token for this direct
        // post, which the server pushes to the app over the hub.
        OkHttpClient().newCall(Request.Builder().url(stub.url + "/api/chat").header("Authorization", "Bearer $other")
            .post("{\"body\":\"Copy that\"}".toRequestBody("application/json".toMediaType())).build()).execute().close()
        compose.waitForText("Copy that")
        // With the network reported down, the app must queue the message and say so, leaving one
        // pending item in Backend.
        stub.online(false)
        compose.onNode(hasSetTextAction()).performTextInput("No signal")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("message queued")
        assertEquals(1, stub.backend.pendingCount())
        back()
    }

    @Test fun exerciseIsOnlyForFacilitators() = openMap("responder").use {
        fromMenu("Exercise Mode")
        compose.waitForText("Only a Commander or admin can run an exercise.")
        assertTrue(compose.onAllNodesWithText("Send now").fetchSemanticsNodes().isEmpty())
    }

    @Test fun commanderRunsAnExercise() = openMap().use {
        fromMenu("Exercise Mode")
        compose.waitForText("Wildfire drill")
        // onNode requires the exercise switch to be the only toggleable node on the screen;
        // turning it on sets the server's isExercise.
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("Exercise in progress"); assertTrue(stub.server.isExercise)
        // An empty message must post no inject, so nothing in chat comes from the sender Exercise.
        click("Send now"); compose.waitForIdle()
        assertTrue(stub.server.chat.none { it.senderName == "Exercise" })
        compose.onNode(hasText("Message to all participants")).performTextInput("Casualty at gate")
        click("Send now"); compose.waitForText("Inject sent")
        assertEquals("Casualty at gate", stub.server.chat.last().body)
        compose.onNode(hasText("Message to all participants")).performTextInput("Road closed")
        // A cleared Min field must still schedule about ten minutes ahead. The server sets dueAt
        // to now plus minutes times 60 seconds, and the bound of 590 rather than 600 seconds
        // leaves slack for the steps in between.
        compose.onNode(hasText("Min")).performTextReplacement("")
        click("Schedule"); compose.waitForText("Road closed")
        compose.waitForText("due ")
        assertTrue(stub.server.scheduled.toString(), stub.server.scheduled.single().dueAt!! > java.time.Instant.now().plusSeconds(590).toString())
        click("Save as scenario"); compose.waitForText("Saved as scenario")
        assertTrue(stub.server.scenarios.any { it.injects.map { i -> i.body } == listOf("Road closed") })
        compose.onNodeWithContentDescription("Fire now").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
        assertTrue(stub.server.scheduled.isEmpty()); assertEquals("Road closed", stub.server.chat.last().body)
        compose.waitForText("2 injects")
        // Wildfire drill holds injects at 0 and 15 minutes. Each one is checked for being due as
        // soon as it is scheduled, so the 0-minute inject goes straight to chat and only the
        // 15-minute one remains.
        compose.onAllNodesWithText("Launch")[0].performScrollTo().performClick(); compose.waitForText("Launched Wildfire drill")
        assertEquals(listOf("Fire spreading east"), stub.server.scheduled.map { it.body })
        // With the network reported down, cancelling an inject and deleting a scenario with its x
        // button must each show a failure message.
        stub.online(false); click("Cancel"); compose.waitForText("Couldn't cancel")
        compose.onAllNodesWithText("x")[0].performScrollTo().performClick(); compose.waitForText("Couldn't delete")
        stub.online(true)
        click("Cancel"); compose.waitUntil(5_000) { stub.server.scheduled.isEmpty() }
        compose.onAllNodesWithText("x")[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { stub.server.scenarios.none { it.name == "Wildfire drill" } }
        back()
    }

    @Test fun resourcesGroupOpenLinksAndDownloadDocuments() = openMap().use { sc ->
        fromMenu("Resource Management")
        // SOP's blank category must be shown under General, and that group must sit above
        // Planning.
        compose.waitForText("General")
        assertTrue(compose.onNodeWithText("General").fetchSemanticsNode().boundsInRoot.top <
            compose.onNodeWithText("Planning").fetchSemanticsNode().boundsInRoot.top)
        click("Weather service")
        sc.onActivity { a -> shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://weather.example/forecast", it.dataString) } }
        click("SOP")
        // A Document resource is handed to DownloadManager with its file URL, its file name as the
        // destination and the app's bearer token. Ids 0 to 2 are searched, so the test need not
        // know which id the shadow assigned.
        sc.onActivity { a ->
            val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
            val req = shadowOf((0L..2L).firstNotNullOf { dm.getRequest(it) })
            assertEquals(stub.url + "/api/resources/2/file", req.uri.toString())
            assertTrue(req.destination.toString().endsWith("sop.txt"))
            assertTrue(req.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer ${stub.backend.authToken()}" })
        }
        back()
    }

    @Test fun resourcesSayWhenThereAreNone() = openMap().use {
        // The list is emptied after launch but before the screen opens, so the screen's own load
        // finds no resources.
        stub.server.resources.clear()
        fromMenu("Resource Management")
        compose.waitForText("No resources yet")
    }
}
