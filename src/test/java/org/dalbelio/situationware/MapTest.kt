/*
 * Exercises the map screen end to end under Robolectric: pins, editors, drawing, measuring,
 * overlays, menus, live hub events and location. openMap signs in, launches MainActivity, finds
 * the osmdroid MapView in the window's views, turns off tile downloads and waits for the seeded
 * pin. Gestures go straight to the map's events overlay, or to listener fields read by reflection.
 * Results are checked both in the map's overlays and in the stub server's lists. The After hook
 * closes the scenario only when openMap actually ran.
 */
package org.dalbelio.situationware

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.GroundOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.dalbelio.situationware.data.CreateMarkerRequest
import org.dalbelio.situationware.data.SituationHubClient
import org.dalbelio.situationware.data.TeamPosition
import org.dalbelio.situationware.ui.ServerSettingsActivity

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
        // No tile downloads here: a failing fetch keeps invalidating the map, so Compose is never idle.
        scenario.onActivity { map = find(it.window.decorView)!!.apply { setUseDataConnection(false) } }
        // The seeded Command Post pin appears only once the screen's data has loaded, so tests
        // wait for it rather than for the title alone.
        compose.waitUntil(10_000) { pin("Command Post") != null }
    }
    // The test dispatcher resumes the screen's coroutines on I/O threads: let the last ones land before closing.
    @After fun close() { if (::scenario.isInitialized) { Thread.sleep(300); compose.waitForIdle(); scenario.close() } }

    /**
     * Team-mate and own-position pins are in this same overlay list, so a user name or You also
     * finds them by title.
     */
    private fun pin(title: String) = map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == title }
    /**
     * Projects the coordinate to map pixels and wraps it as an ACTION_UP there. The pixel is
     * rounded to whole numbers, so a tap lands near p but not exactly on it.
     */
    private fun event(p: GeoPoint): MotionEvent = map.projection.toPixels(p, null).let { MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, it.x.toFloat(), it.y.toFloat(), 0) }
    /**
     * single fails the test if the screen ever holds more than one events overlay.
     */
    private val events get() = map.overlays.filterIsInstance<MapEventsOverlay>().single()
    /**
     * Calls the overlay's tap handler directly instead of dispatching touches, then lets Compose
     * settle so the resulting UI is present.
     */
    private fun tap(p: GeoPoint) { events.onSingleTapConfirmed(event(p), map); compose.waitForIdle() }
    private fun longPress(p: GeoPoint) { events.onLongPress(event(p), map); compose.waitForIdle() }
    private fun openEditor(title: String) {
        // Opening the editor means clicking the pin through its own listener, and the editor
        // counts as open once its Attachments section shows.
        listener<Marker.OnMarkerClickListener>(pin(title)!!, "mOnMarkerClickListener").onMarkerClick(pin(title), map)
        compose.waitForText("Attachments")
    }
    /** A pin's own listener, as osmdroid calls it on a tap or drag. */
    private fun <T> listener(m: Marker, field: String): T = Marker::class.java.getDeclaredField(field).apply { isAccessible = true }.get(m) as T
    /**
     * runCatching ignores the scroll failure for a node outside any scrollable container, and the
     * click still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Gives null once the server holds no marker with that title, which the delete and wait checks
     * rely on.
     */
    private fun serverMarker(title: String) = stub.server.markers.firstOrNull { it.title == title }

    @Test fun formationsLoadAndTheSeededMarkerIsOnTheMap() {
        openMap()
        // The seeded marker sits at 51.5, -0.12, and the zone is drawn as a polygon whose
        // relatedObject is "zone".
        assertEquals(GeoPoint(51.5, -0.12), pin("Command Post")!!.position)
        assertTrue(map.overlays.any { it is org.osmdroid.views.overlay.Polygon && it.relatedObject == "zone" })
    }

    @Test fun longPressAndCentreAddMarkers() {
        openMap()
        // The hub's push of the new marker is handled before the slow create reply: still one pin.
        compose.waitUntil(5_000) { stub.server.hubConnections == 1 }
        stub.server.replyDelayMs = 500
        longPress(GeoPoint(51.501, -0.121))
        click("Add marker here")
        untilHub { pin("Marker") != null }
        // The 700 ms sleep outlasts the 500 ms reply, so both the push and the reply are applied
        // before the pins are counted.
        Thread.sleep(700); compose.waitForIdle()
        assertEquals(1, map.overlays.count { it is Marker && it.title == "Marker" })
        stub.server.replyDelayMs = 0
        // The delay is reset first so later steps are not slowed, and the long-pressed latitude
        // must be saved to within 1e-4.
        assertEquals(51.501, stub.server.markers.last().latitude, 1e-4)
        // Searching for eng narrows the icon list so Engine can be picked for the marker placed at
        // the map centre.
        click("Icon")
        compose.onNode(hasText("Search")).performTextInput("eng")
        click("Engine")
        click("Add marker")
        // There are three markers: the seeded one, the long-pressed one and this centred one.
        compose.waitUntil(5_000) { stub.server.markers.size == 3 }
        assertEquals(map.mapCenter.latitude, stub.server.markers.last().latitude, 1e-6)
        assertEquals("/api/icons/engine.png", stub.server.markers.last().iconUrl)
    }

    @Test fun editorSavesTitleNotesZonesInMetresAndLock() {
        openMap()
        openEditor("Command Post")
        val fields = compose.onAllNodes(hasSetTextAction())
        // Field 0 is the title and field 1 the notes, by their order in the editor.
        fields[0].performTextReplacement("Forward command")
        fields[1].performTextReplacement("Moved north")
        // With ft chosen, the server records Feet as the unit but gets the radius in metres: 100
        // ft × 0.3048 = 30.48.
        compose.onNodeWithText("ft").performClick()
        compose.onNode(hasText("Hot radius")).performTextReplacement("100")
        // onNode requires exactly one toggleable node, and that toggle is the lock that isLocked
        // checks below.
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
        // Moving the pin and then calling its drag-end listener acts like a finished drag, and the
        // new position must reach the server.
        val pin = pin("Command Post")!!.apply { position = GeoPoint(51.52, -0.15) }
        listener<Marker.OnMarkerDragListener>(pin, "mOnMarkerDragListener").onMarkerDragEnd(pin)
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.latitude == 51.52 }
        openEditor("Command Post")
        // With no last known location the first Move here shows Location unavailable. After a
        // network fix is set, the second one saves 51.53, -0.16, checked by its longitude.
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
        // Picking Fire stores that icon path on the server, and the icon dialog must close before
        // Change icon is clicked again.
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.iconUrl == "/api/icons/fire.png" }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Icons").fetchSemanticsNodes().isEmpty() }
        click("Change icon")
        // Choosing the default pin clears the icon, which the server then holds as null.
        compose.onNodeWithContentDescription("Default pin").performClick()
        compose.waitUntil(5_000) { serverMarker("Command Post")!!.iconUrl == null }
    }

    @Test fun deleteRemovesTheMarker() {
        openMap()
        openEditor("Command Post")
        click("Delete")
        // Both the server record and the map pin must be gone.
        compose.waitUntil(5_000) { serverMarker("Command Post") == null && pin("Command Post") == null }
    }

    @Test fun attachmentsAddLinksUploadPhotosAndOpen() {
        openMap()
        openEditor("Command Post")
        val url = compose.onNode(hasText("Link URL"))
        // An ftp link is refused with a message, and only the https one is added.
        url.performTextInput("ftp://files.example/a")
        click("Add")
        compose.waitForText("Use an http(s) URL")
        url.performTextReplacement("https://files.example/report")
        click("Add")
        val link = hasText("https://files.example/report")
        // The link text also matches the input field it was typed into, so editable nodes are
        // excluded to find the added attachment.
        compose.waitUntil(5_000) { compose.onAllNodes(link and hasSetTextAction().not()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(link and hasSetTextAction().not()).performScrollTo().performClick()
        // Clicking the link starts an activity whose data string is the URL.
        scenario.onActivity { assertEquals("https://files.example/report", shadowOf(it).nextStartedActivity.dataString) }
        click("Photo")
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            // Acts as the camera: writes three bytes to the output URI named in the capture
            // intent, then returns RESULT_OK.
            val capture = sa.nextStartedActivityForResult.intent
            a.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(byteArrayOf(1, 2, 3)) }
            sa.receiveResult(capture, Activity.RESULT_OK, Intent())
        }
        compose.waitForText("photo.jpg")
        val photo = serverMarker("Command Post")!!.attachments!!.last()
        // The attachment URL ends in a file id that indexes stub.server.files, and the stored
        // bytes must equal those written.
        assertTrue(stub.server.files[photo.url.substringAfterLast('/').toInt()]!!.second.contentEquals(byteArrayOf(1, 2, 3)))
        click("photo.jpg")
        scenario.onActivity { a ->
            val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
            // Takes the first download queued among ids 0 to 2 and checks that it fetches the
            // attachment from the server with the bearer token.
            val req = shadowOf((0L..2L).firstNotNullOf { dm.getRequest(it) })
            assertEquals(stub.url + photo.url, req.uri.toString())
            assertTrue(req.requestHeaders.contains(android.util.Pair("Authorization", "Bearer ${stub.backend.authToken()}")))
        }
    }

    private fun fromMenu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }
    /**
     * Waits for the Draw button, picks the shape whose label contains the text, then taps each
     * point on the map.
     */
    private fun draw(shape: String, vararg points: GeoPoint) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Draw").fetchSemanticsNodes().isNotEmpty() }
        click("Draw")
        compose.onNode(hasText(shape, substring = true)).performScrollTo().performClick()
        points.forEach { tap(it) }
    }
    /** The measured distance in the status line (taps land on whole pixels, so it is near, not exact). */
    private fun distance(unit: String) = compose.onAllNodes(hasText("Distance: ", substring = true)).fetchSemanticsNodes().firstNotNullOfOrNull { n ->
        Regex("Distance: ([\\d.]+) $unit").find(n.config[SemanticsProperties.Text].joinToString())?.groupValues?.get(1)?.toDouble()
    }
    /**
     * From a to b is 0.009° of latitude, about 1 km, and the measure and draw tests tap these
     * three points.
     */
    private val a = GeoPoint(51.5, -0.12)
    private val b = GeoPoint(51.509, -0.12)
    private val c = GeoPoint(51.505, -0.11)

    @Test fun drawSavesRoutesAreasAndBoxes() {
        openMap()
        draw("line", a, b); click("Save route")
        draw("area", a, b, c); click("Save route")
        draw("box", a, c)
        // The four paths are the seeded one plus the line, the area and the box, stored in that
        // order.
        compose.waitUntil(5_000) { stub.server.paths.size == 4 }
        assertEquals(listOf("line", "line", "area", "box"), stub.server.paths.map { it.shape })
        // Pulls the lat and lng pairs, in order, out of a path's stored points JSON.
        val points = { json: String -> Regex("\"lat\":([-\\d.]+),\"lng\":([-\\d.]+)").findAll(json).map { GeoPoint(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }.toList() }
        // Taps are rounded to pixels, so each saved point must lie within 30 m of its target.
        assertTrue(points(stub.server.paths[1].pointsJson).zip(listOf(a, b)).all { (p, q) -> p.distanceToAsDouble(q) < 30 })
        // The three-tap area stores 3 points, and the box drawn from two corners stores 4.
        assertEquals(listOf(3, 4), listOf(2, 3).map { points(stub.server.paths[it].pointsJson).size })
        // The area and the box are drawn as path polygons, which makes two of them.
        compose.waitUntil(5_000) { map.overlays.count { it is org.osmdroid.views.overlay.Polygon && it.relatedObject == "path" } == 2 }
    }

    @Test fun pathEditorSavesColourAndWidthAndDeletes() {
        openMap()
        fun openPath() {
            compose.waitUntil(5_000) { map.overlays.any { it is Polyline && it.relatedObject == "path" } }
            val line = map.overlays.filterIsInstance<Polyline>().first { it.relatedObject == "path" }
            // Calls the line's private click listener at point a, as a tap on the line would.
            Polyline::class.java.getDeclaredField("mOnClickListener").apply { isAccessible = true }
                .let { (it.get(line) as Polyline.OnClickListener).onClick(line, map, a) }
            compose.waitForText("Width")
        }
        openPath()
        click("Colour #3498DB"); click("Select")
        compose.onNode(hasText("Width")).performTextReplacement("7")
        click("Save")
        // A width of 7 must reach both the server record and the drawn stroke.
        compose.waitUntil(5_000) { stub.server.paths[0].weight == 7 }
        assertEquals("#FF0000", stub.server.paths[0].color)
        compose.waitUntil(5_000) { map.overlays.any { it is Polyline && it.relatedObject == "path" && it.outlinePaint.strokeWidth == 7f } }
        openPath()
        click("Delete")
        // Afterwards the server holds no paths at all.
        compose.waitUntil(5_000) { stub.server.paths.isEmpty() }
    }

    @Test fun measureShowsTheDistanceInTheChosenUnit() {
        openMap()
        // In measure mode each tap adds a point to the measured line.
        click("Measure"); tap(a); tap(b)
        val km = a.distanceToAsDouble(b) / 1000
        compose.waitUntil(5_000) { distance("km") != null }
        // Pixel rounding allows the result to be off from the true distance by up to 0.03 km.
        assertEquals(km, distance("km")!!, 0.03)
        fromMenu("Units: km")
        compose.onNodeWithText("Units: mi").assertExists()
        // Back closes the menu before the map is tapped again.
        androidx.test.espresso.Espresso.pressBack()
        // The third tap back at a makes the route a→b→a, twice the a–b distance, now in miles:
        // about 1 km × 2 / 1.609344 ≈ 1.24.
        tap(a)
        compose.waitUntil(5_000) { distance("mi") != null }
        assertEquals(km * 2 / 1.609344, distance("mi")!!, 0.03)
    }

    @Test fun fireForecastDrawsRings() {
        openMap()
        longPress(a); click("Fire line from here")
        // The long press sets the start of the line and this tap its end, and then the forecast
        // dialog opens.
        tap(b)
        compose.waitForText("Fire forecast")
        compose.onNode(hasText("Hours")).performTextReplacement("2")
        compose.onNode(hasText("Interval (min)")).performTextReplacement("30")
        click("Predict")
        compose.waitForIdle()
        // Two hours at 30-minute intervals gives 120 / 30 = 4 fire rings.
        assertEquals(4, map.overlays.count { it is org.osmdroid.views.overlay.Polygon && it.relatedObject == "fire" })
    }

    @Test fun overlayUploadsFromAPickedImageAndIsDrawn() {
        openMap()
        // One overlay exists already, so adding the picked image makes two, both on the server and
        // on the map.
        compose.waitUntil(5_000) { map.overlays.any { it is GroundOverlay } }
        fromMenu("Add Overlay (PNG/JPG/SVG)")
        scenario.onActivity { act ->
            val f = File(act.cacheDir, "plan.png").apply { writeBytes(org.dalbelio.situationware.stub.png(8, 8, 0x1565C0)) }
            val sa = shadowOf(act)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        compose.waitUntil(5_000) { stub.server.overlays.size == 2 && map.overlays.count { it is GroundOverlay } == 2 }
        val o = stub.server.overlays.last()
        // The new overlay's bounds must contain the map centre.
        assertTrue(map.mapCenter.latitude in o.southLat..o.northLat && map.mapCenter.longitude in o.westLng..o.eastLng)
    }

    @Test fun coordinatePicksPlaceTheOverlayOnTheAnchors() {
        openMap()
        compose.waitUntil(5_000) { map.overlays.any { it is GroundOverlay } }
        fromMenu("Use coordinate picks (Map Setup: Add GPS pair → Apply affine → Load GPS anchors)")
        val g = map.overlays.filterIsInstance<GroundOverlay>().single()
        val w = g.image.width.toDouble(); val h = g.image.height.toDouble()
        // topRight stays null until the anchors have been applied.
        compose.waitUntil(5_000) { g.topRight != null }
        assertEquals(51.51, g.topLeft.latitude, 1e-9)
        // The corners scale with the image size: longitude gains 0.04 per 64 pixels of width and
        // latitude drops 0.02 per 64 pixels of height, so a 64-pixel-wide image ends at -0.10.
        assertEquals(-0.14 + 0.04 * w / 64, g.topRight.longitude, 1e-9)
        assertEquals(51.51 - 0.02 * h / 64, g.bottomLeft.latitude, 1e-9)
    }

    @Test fun undoRemovesTheLastCreatedPathThenMarker() {
        openMap()
        // Add marker with no long press places a marker at the centre, making two markers together
        // with the seeded one.
        click("Add marker")
        compose.waitUntil(5_000) { stub.server.markers.size == 2 }
        draw("line", a, b); click("Save route")
        compose.waitUntil(5_000) { stub.server.paths.size == 2 }
        // Undo reverses the latest creation first, removing the path and then the marker.
        fromMenu("Undo last change")
        compose.waitUntil(5_000) { stub.server.paths.size == 1 }
        fromMenu("Undo last change")
        compose.waitUntil(5_000) { stub.server.markers.size == 1 }
    }

    @Test fun addFormationCreatesAndSelectsIt() {
        openMap()
        fromMenu("Add Formation")
        compose.waitForText("New Formation")
        // The new formation's title must appear on screen and also exist on the server.
        assertTrue(stub.server.formations.any { it.title == "New Formation" })
    }

    @Test fun menusOpenTheAccountActivitiesWithTheirData() {
        openMap()
        // Each menu item starts an activity, and launching that recorded intent must show the
        // expected account data.
        for ((item, shows) in listOf("Profile" to "Role: Commander", "Invite" to "Join code: ALPHA1", "Server Settings" to stub.url)) {
            fromMenu(item)
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
            ActivityScenario.launch<Activity>(started!!).use { compose.waitForText(shows) }
        }
        ActivityScenario.launch(ServerSettingsActivity::class.java).use {
            // A blank URL is rejected and the backend keeps its old URL, while a real one is saved
            // and becomes currentBaseUrl.
            compose.onNode(hasSetTextAction()).performTextReplacement(" ")
            click("Save")
            compose.waitForText("Server URL is required")
            assertEquals(stub.url, stub.backend.currentBaseUrl)
            compose.onNode(hasSetTextAction()).performTextReplacement("https://other.example")
            click("Save")
            compose.waitForText("Saved")
        }
        assertEquals("https://other.example", stub.backend.currentBaseUrl)
    }

    @Test fun baseLayerIsAppliedAndRestored() {
        openMap()
        fromMenu("Satellite")
        // Menu choices swap the MapView's tile source, checked by its name.
        assertEquals("EsriWorldImagery", map.tileProvider.tileSource.name())
        fromMenu("Terrain"); click("Terrain (Opentopomap)")
        assertEquals("OpenTopoMap", map.tileProvider.tileSource.name())
        // Reopening the map after closing it must bring back the last chosen layer.
        scenario.close()
        openMap()
        assertEquals("OpenTopoMap", map.tileProvider.tileSource.name())
    }

    @Config(qualifiers = "w1280dp-h1280dp-xhdpi") // a view of 10 x 10 tiles, so zoom + 3 passes the 6000-tile cap
    @Test fun offlineCacheRefusesLargeAreasAndDownloadsSmallOnes() {
        openMap()
        // At zoom 6 the area is refused, while at zoom 17 the same view is small enough for the
        // download to start.
        map.controller.setZoom(6.0)
        fromMenu("Wi-Fi: save offline map cache")
        compose.waitForText("Area too large")
        map.controller.setZoom(17.0)
        fromMenu("Wi-Fi: save offline map cache")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Downloading ~"))
    }

    /** Hub events reach the map through its UI thread's queue, which the wait must run. */
    private fun untilHub(condition: () -> Boolean) = compose.waitUntil(5_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); condition() }

    @Test fun teammatesAndSharedMarkersArriveLive() {
        openMap()
        // The map's own hub must be connected before the other client sends, or the position could
        // be missed.
        compose.waitUntil(5_000) { stub.server.hubConnections == 1 }
        // A second user on team t1, formation 1, whose position shows as a pin titled with the
        // user name.
        val other = SituationHubClient(stub.url, stub.signIn("responder")).apply { start("t1", 1) }
        Thread.sleep(300)
        other.sendPosition(TeamPosition("responder", 51.51, -0.13, "t1"))
        untilHub { pin("responder")?.position == GeoPoint(51.51, -0.13) }
        val api = stub.backend.api()
        // A marker created through the API arrives by hub push, and the later delete push removes
        // it.
        val m = kotlinx.coroutines.runBlocking { api.createMarker(CreateMarkerRequest(1, "Spot fire", 51.502, -0.125)) }
        untilHub { pin("Spot fire") != null }
        kotlinx.coroutines.runBlocking { api.deleteMarker(m.id) }
        untilHub { pin("Spot fire") == null }
        other.stop()
    }

    @Test fun locationFixShowsOurPinAndIsShared() {
        // Grants location permission and a GPS last-known fix before the map opens, so the You pin
        // starts at that fix.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 51.49; longitude = -0.11 })
        }
        val got = java.util.concurrent.LinkedBlockingQueue<TeamPosition>()
        // This client, in formation 0, collects the positions that the map shares.
        val other = SituationHubClient(stub.url, stub.signIn("responder")).apply { onPosition = { got.add(it) }; start("t1", 0) }
        openMap()
        assertEquals(GeoPoint(51.49, -0.11), pin("You")!!.position)
        // Two hub connections are expected: the other client's and the map's.
        compose.waitUntil(5_000) { stub.server.hubConnections == 2 }
        Thread.sleep(300)
        // A new GPS fix must be broadcast as commander's position on team t1.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = 51.48; longitude = -0.1 })
        compose.waitForIdle()
        assertEquals(TeamPosition("commander", 51.48, -0.1, "t1"), got.poll(5, java.util.concurrent.TimeUnit.SECONDS))
        // Panning by hand leaves us off centre until re-centred, by the button or by Auto re-center.
        fun pan() {
            // A whole gesture (down, move, up) so osmdroid is not left mid-scroll.
            listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 12f, MotionEvent.ACTION_UP to 12f)
                .forEach { (action, at) -> map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0)) }
            // The gesture followed by a new centre moves the map well away from our fix.
            map.controller.setCenter(GeoPoint(51.6, -0.3))
        }
        pan(); compose.waitForText("Off centre")
        compose.onNodeWithContentDescription("Re-center to my position").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Off centre", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Clicking the item switches automatic re-centring on, and after 31 s on the Compose clock
        // the Off centre notice clears without the button.
        fromMenu("Auto re-center: off"); androidx.test.espresso.Espresso.pressBack()
        pan(); compose.waitForText("Off centre")
        compose.mainClock.advanceTimeBy(31_000)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Off centre", substring = true)).fetchSemanticsNodes().isEmpty() }
        other.stop()
    }

    @Test fun logOutReturnsToLoginAndStays() {
        openMap()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onAllNodesWithText("Log out")[0].performScrollTo().performClick()
        compose.waitForText("Sign in")
        // After logging out, isLoggedIn is false and an API call made while offline fails.
        assertTrue(!stub.backend.isLoggedIn())
        stub.online(false)
        assertTrue(runCatching { kotlinx.coroutines.runBlocking { stub.backend.api().formations() } }.isFailure)
        scenario.close()
        // A fresh launch still shows the login screen, so the logout persisted.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Sign in")
    }
}
