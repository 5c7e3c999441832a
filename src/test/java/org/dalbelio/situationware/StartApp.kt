/*
 * Runs the app as a person would and saves screenshots of the login screen and the map, instead of
 * checking results. The Stub rule starts each run signed out, so the app opens on login. The test
 * signs in through that form, finds the MapView in the window and waits for the seeded content
 * before the second shot. Native graphics mode makes drawing into a bitmap give real pixels.
 */
package org.dalbelio.situationware

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would, in Robolectric (its host here), against the stand-in server:
 * `mvn -B test -Dtest=StartApp`. Saves target/screenshots/login.png and map.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val stub = Stub()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        println("Stand-in server at ${stub.url}; sign in with team code ${stub.server.team.joinCode}, user commander, passphrase ${stub.server.passphrase}")
        runBlocking { stub.backend.setBaseUrl("https://app.example") }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Server URL")).fetchSemanticsNodes().isNotEmpty() }
            shot(sc, "login")
            stub.signInThroughScreen(compose, "commander", stub.server.passphrase)
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Training Ground")).fetchSemanticsNodes().isNotEmpty() }
            // The seeded marker, its zone, the path and the image overlay are drawn before the picture.
            var map: MapView? = null
            // onActivity runs before it returns, so map is set by the time the wait below reads
            // it.
            sc.onActivity { map = find(it.window.decorView) }
            // The wait ends only once all four seeded items are drawn: the Command Post marker, a
            // polygon whose related object is zone, the path's polyline and the site plan's ground
            // overlay.
            compose.waitUntil(15_000) { map!!.overlays.let { o -> o.any { it is Marker && it.title == "Command Post" } && o.any { it is Polygon && it.relatedObject == "zone" } && o.any { it is Polyline } && o.any { it is GroundOverlay } } }
            shot(sc, "map")
        }
    }

    private fun shot(sc: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        sc.onActivity { a ->
            val v = a.window.decorView
            // The whole window is drawn at its laid-out size. The folder is created if it is
            // missing, and the path is relative to the working directory.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val f = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${f.absolutePath}")
        }
    }
}
