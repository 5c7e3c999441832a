package org.dalbelio.situationware

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map screen through MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val stub = Stub()
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var map: MapView
    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    private fun openMap(user: String = "commander") {
        stub.signIn(user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Training Ground")
        scenario.onActivity { map = find(it.window.decorView)!! }
        compose.waitUntil(10_000) { pin("Command Post") != null }
    }
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    private fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private fun pin(title: String) = map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == title }
    private fun event(p: GeoPoint): MotionEvent = map.projection.toPixels(p, null).let { MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, it.x.toFloat(), it.y.toFloat(), 0) }
    private val events get() = map.overlays.filterIsInstance<MapEventsOverlay>().single()
    private fun tap(p: GeoPoint) { events.onSingleTapConfirmed(event(p), map); compose.waitForIdle() }
    private fun longPress(p: GeoPoint) { events.onLongPress(event(p), map); compose.waitForIdle() }
    private fun openEditor(title: String) {
        listener<Marker.OnMarkerClickListener>(pin(title)!!, "mOnMarkerClickListener").onMarkerClick(pin(title), map)
        compose.waitForText("Attachments")
    }
    /** A pin's own listener, as osmdroid calls it on a tap or drag. */
    private fun <T> listener(m: Marker, field: String): T = Marker::class.java.getDeclaredField(field).apply { isAccessible = true }.get(m) as T
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun serverMarker(title: String) = stub.server.markers.firstOrNull { it.title == title }

    @Test fun formationsLoadAndTheSeededMarkerIsOnTheMap() {
        openMap()
        assertEquals(GeoPoint(51.5, -0.12), pin("Command Post")!!.position)
        assertTrue(map.overlays.any { it is org.osmdroid.views.overlay.Polygon && it.relatedObject == "zone" })
    }

    @Test fun longPressAndCentreAddMarkers() {
        openMap()
        longPress(GeoPoint(51.501, -0.121))
        click("Add marker here")
        compose.waitUntil(5_000) { stub.server.markers.size == 2 }
        assertEquals(51.501, stub.server.markers.last().latitude, 1e-4)
        click("Add marker")
        compose.waitUntil(5_000) { stub.server.markers.size == 3 }
        assertEquals(map.mapCenter.latitude, stub.server.markers.last().latitude, 1e-6)
    }

    @Test fun editorSavesTitleNotesZonesInMetresAndLock() {
        openMap()
        openEditor("Command Post")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Forward command")
        fields[1].performTextReplacement("Moved north")
        compose.onNodeWithText("ft").performClick()
        compose.onNode(hasText("Hot radius")).performTextReplacement("100")
        compose.onNode(androidx.compose.ui.test.isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { serverMarker("Forward command") != null }
        val m = serverMarker("Forward command")!!
        assertEquals("Moved north", m.notes); assertEquals("Feet", m.radiusUnit); assertTrue(m.isLocked)
        assertEquals(30.48, m.radiusHot, 1e-6)
    }

    @Test fun dragEndAndMoveHereSaveThePosition() {
        val lm = app.getSystemService(LocationManager::class.java)
        openMap()
        val pin = pin("Command Post")!!.apply { position = GeoPoint(51.52, -0.15) }
        listener<Marker.OnMarkerDragListener>(pin, "mOnMarkerDragListener").onMarkerDragEnd(pin)
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.latitude == 51.52 }
        openEditor("Command Post")
        click("Move here")
        compose.waitForText("Location unavailable")
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location("network").apply { latitude = 51.53; longitude = -0.16 })
        openEditor("Command Post")
        click("Move here")
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.longitude == -0.16 }
    }

    @Test fun changeIconThenBackToTheDefaultPin() {
        openMap()
        openEditor("Command Post")
        click("Change icon")
        click("Fire")
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.iconUrl == "/api/icons/fire.png" }
        click("Change icon")
        compose.onNodeWithContentDescription("Default pin").performClick()
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.iconUrl == null }
    }

    @Test fun deleteRemovesTheMarker() {
        openMap()
        openEditor("Command Post")
        click("Delete")
        compose.waitUntil(5_000) { serverMarker("Command Post") == null && pin("Command Post") == null }
    }

    @Test fun attachmentsAddLinksUploadPhotosAndOpen() {
        openMap()
        openEditor("Command Post")
        val url = compose.onNode(hasText("Link URL"))
        url.performTextInput("ftp://files.example/a")
        click("Add")
        compose.waitForText("Use an http(s) URL")
        url.performTextReplacement("https://files.example/report")
        click("Add")
        val link = hasText("https://files.example/report")
        compose.waitUntil(5_000) { compose.onAllNodes(link and hasSetTextAction().not()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(link and hasSetTextAction().not()).performScrollTo().performClick()
        scenario.onActivity { assertEquals("https://files.example/report", shadowOf(it).nextStartedActivity.dataString) }
        click("Photo")
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            val capture = sa.nextStartedActivityForResult.intent
            a.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(byteArrayOf(1, 2, 3)) }
            sa.receiveResult(capture, Activity.RESULT_OK, Intent())
        }
        compose.waitForText("photo.jpg")
        val photo = serverMarker("Command Post")!!.attachments!!.last()
        assertTrue(stub.server.files[photo.url.substringAfterLast('/').toInt()]!!.second.contentEquals(byteArrayOf(1, 2, 3)))
        click("photo.jpg")
        scenario.onActivity { a ->
            val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
            val req = shadowOf((0L..2L).firstNotNullOf { dm.getRequest(it) })
            assertEquals(stub.url + photo.url, req.uri.toString())
            assertTrue(req.requestHeaders.contains(android.util.Pair("Authorization", "Bearer ${stub.backend.authToken()}")))
        }
    }
}
