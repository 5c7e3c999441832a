/*
 * Provides a JUnit rule that runs StubServer for one test and points the app's own Backend at it,
 * plus helpers the UI tests share. before() starts the server, reports the network as up, clears
 * the saved token and sets the base URL, so every test begins signed out against this server.
 * signIn logs in through Backend's API client, while signInThroughScreen does the same through the
 * login form.
 */
package org.dalbelio.situationware

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.dalbelio.situationware.data.Backend
import org.dalbelio.situationware.data.LoginRequest
import org.dalbelio.situationware.stub.StubServer
import org.junit.rules.ExternalResource
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts the stand-in server for a test and signs in (or out) the app's own Backend against it. */
class Stub : ExternalResource() {
    val server = StubServer()
    lateinit var url: String
    /**
     * This is a getter, so it always reads the current test's application object.
     */
    val backend: Backend get() = ApplicationProvider.getApplicationContext<SituationWareApp>().backend

    override fun before() {
        // Calling start() without a port picks a free one and returns the base URL.
        url = server.start()
        online(true)
        // The app's DataStore outlives one test's application: start each test signed out, pointed here.
        runBlocking { backend.saveToken(null); backend.setBaseUrl(url) }
    }

    override fun after() = server.stop()

    /** Network up (with internet capability) or down, as Backend.isOnline() reads it. */
    fun online(on: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // The capability set starts empty, so without the internet capability the active network
        // counts as offline.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Fills the login screen (server field pointed here) and presses Sign in. */
    fun signInThroughScreen(compose: ComposeTestRule, user: String, passphrase: String) {
        // Relies on the form's text fields coming in this order: server URL, team code, user,
        // passphrase. The server field is replaced rather than typed into, so any text already
        // there is dropped.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(url)
        fields[1].performTextInput(server.team.joinCode)
        if (user.isNotEmpty()) fields[2].performTextInput(user)
        fields[3].performTextInput(passphrase)
        compose.onAllNodes(hasText("Sign in"))[1].performClick()
    }

    /** Signs the app in as [user]; returns the token. */
    fun signIn(user: String = "commander"): String = runBlocking {
        // The login goes to the base URL that before() set. Saving the token lets a later launch
        // open signed in.
        backend.api().login(LoginRequest(server.team.joinCode, user, server.passphrase)).token.also { backend.saveToken(it) }
    }
}

/** Waits until a node shows [text] (or part of it). */
fun ComposeTestRule.waitForText(text: String, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** The MapView somewhere under [v]. */
fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
