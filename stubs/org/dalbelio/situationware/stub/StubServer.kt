// STAND-IN: a small in-memory replacement for the app's backend (REST API, situation hub) and the
// analytics collector, written from the app's own callers. Not the real server. Start it with
// `StubServer().start()`, or on its own through main() below (see README).
package org.dalbelio.situationware.stub

import java.time.Instant
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.concurrent.fixedRateTimer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.dalbelio.situationware.data.*

class StubServer : Dispatcher() {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = MockWebServer().apply { dispatcher = this@StubServer }
    private var timer: Timer? = null
    private var ticks = 0
    private var nextId = 100
    private fun id() = synchronized(this) { ++nextId }

    // ── data ──
    val team = Team("t1", "Alpha Team", "ALPHA1", "Open", true)
    val passphrase = "fire-line"
    val members = mutableListOf(
        Member(1, "commander", "Casey Commander", "t1", "Commander"),
        Member(2, "responder", "Riley Responder", "t1", "Responder"),
    )
    private val tokens = mutableMapOf<String, Int>()
    var isExercise = false
    val formations = mutableListOf(Formation(1, "Training Ground", centerLatitude = 51.5, centerLongitude = -0.12))
    val markers = mutableListOf(Marker(1, 1, "Command Post", "Staging area", latitude = 51.5, longitude = -0.12, radiusHot = 50.0))
    val paths = mutableListOf(Path(1, 1, "Access road", "[{\"lat\":51.5,\"lng\":-0.13},{\"lat\":51.51,\"lng\":-0.12}]", "#3498DB", 4))
    val overlays = mutableListOf(ImageOverlayDto(1, 1, "Site plan", 51.49, -0.14, 51.51, -0.10, 0.65, "/api/files/1"))
    val anchors = mutableMapOf(1 to listOf(GpsAnchor(0.0, 0.0, -0.14, 51.51), GpsAnchor(64.0, 0.0, -0.10, 51.51), GpsAnchor(0.0, 64.0, -0.14, 51.49)))
    val files = mutableMapOf(1 to ("image/png" to png(64, 64, 0x2E7D32)), 2 to ("text/plain" to "Standard operating procedure".toByteArray()), 3 to ("image/png" to png(32, 32, 0x1565C0)))
    val resources = mutableListOf(
        ResourceDto(1, "Weather service", category = "Planning", kind = "Link", url = "https://weather.example/forecast"),
        ResourceDto(2, "SOP", category = "", kind = "Document", fileName = "sop.txt"),
        ResourceDto(3, "Evacuation map", category = "Planning", kind = "Document", fileName = "evacuation.png"),
    )
    /** Each Document resource's stored file: resource id to file id. */
    private val resourceFiles = mapOf(2 to 2, 3 to 3)
    val chat = mutableListOf(ChatMessage(1, "Casey Commander", "Welcome to the exercise", Instant.now().toString()))
    val scheduled = mutableListOf<ScheduledInjectDto>()
    val scenarios = mutableListOf(ScenarioDto(1, "Wildfire drill", listOf(ScenarioInjectDto(0, "Smoke reported"), ScenarioInjectDto(15, "Fire spreading east"))))
    private val icons = listOf("Incident" to listOf("Fire" to 0xE53935, "Hazard" to 0xFB8C00), "Units" to listOf("Engine" to 0x1E88E5, "Medic" to 0x43A047))
    /** What the analytics collector received: (endpoint, body). */
    val collected = CopyOnWriteArrayList<Pair<String, JsonObject>>()

    // ── hub connections and their groups ──
    private class Conn(val ws: WebSocket) { val groups = mutableSetOf<String>(); var open = false }
    private val conns = CopyOnWriteArrayList<Conn>()
    val hubConnections: Int get() = conns.count { it.open }

    fun start(port: Int = 0): String {
        server.start(port)
        // Scheduled injects fall due, and hub connections get a keep-alive ping.
        timer = fixedRateTimer("stub-clock", true, 1000, 1000) {
            fireDueInjects()
            if (++ticks % 15 == 0) conns.forEach { it.ws.send("{\"type\":6}\u001e") }
        }
        return url
    }

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun stop() { timer?.cancel(); conns.forEach { it.ws.close(1000, null) }; server.shutdown() }

    /** How long each HTTP reply is held back, as on a slow link; hub pushes go out at once. */
    var replyDelayMs = 0L

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try { route(request) } catch (e: Exception) { MockResponse().setResponseCode(400).setBody(e.toString()) }
    }.setHeadersDelay(replyDelayMs, TimeUnit.MILLISECONDS)

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val p = url.pathSegments.filter { it.isNotEmpty() }
        val m = r.method!!
        val key = m + " " + p.joinToString("/") { if (it.all(Char::isDigit)) "#" else it }
        val n = p.mapNotNull { it.toIntOrNull() }.firstOrNull() ?: 0
        // Without a token: sign-in, the hub's socket, icons (IconLoader sends none) and the collector.
        when {
            key == "POST api/auth/login" -> return login(body<LoginRequest>(r))
            key == "GET api/icons" -> return ok(IconManifest(icons.sumOf { it.second.size }, icons.map { (c, list) ->
                IconCategory(c, list.map { IconEntry(it.first, "/api/icons/${it.first.lowercase()}.png") }) }))
            p.size == 3 && key.startsWith("GET api/icons/") -> return icons.flatMap { it.second }
                .firstOrNull { it.first.lowercase() + ".png" == p[2] }?.let { bytes("image/png", png(24, 24, it.second)) } ?: status(404)
            p.getOrNull(1) == "collect" -> return collect(p.getOrNull(2) ?: "", r)
            key == "GET hubs/situation" -> return MockResponse().withWebSocketUpgrade(HubListener())
        }
        val me = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { id -> members.first { it.id == id } }
            ?: return status(401)
        return when (key) {
            "POST hubs/situation/negotiate" -> raw("{\"connectionId\":\"${UUID.randomUUID()}\",\"connectionToken\":\"${UUID.randomUUID()}\",\"negotiateVersion\":1," +
                "\"availableTransports\":[{\"transport\":\"WebSockets\",\"transferFormats\":[\"Text\",\"Binary\"]}]}")
            "GET api/me" -> ok(me.copy(isExercise = isExercise))
            "GET api/teams" -> ok(listOf(team.copy(members = members)))
            "GET api/formations" -> ok(formations.map { f -> f.copy(markerCount = markers.count { it.formationId == f.id }) })
            "GET api/formations/#" -> formations.firstOrNull { it.id == n }?.let { f ->
                ok(f.copy(markers = markers.filter { it.formationId == n }, paths = paths.filter { it.formationId == n })) } ?: status(404)
            "POST api/formations" -> body<CreateFormationRequest>(r).let {
                ok(Formation(id(), it.title, it.notes, centerLatitude = it.centerLatitude, centerLongitude = it.centerLongitude,
                    zoomLevel = it.zoomLevel ?: 13, teamId = me.teamId).also(formations::add)) }
            "GET api/formations/#/overlays" -> ok(overlays.filter { it.formationId == n })
            "POST api/formations/#/overlays" -> upload(r).let { (parts, file) ->
                ok(ImageOverlayDto(file, n, "Overlay", parts["south"]!!.toDouble(), parts["west"]!!.toDouble(), parts["north"]!!.toDouble(),
                    parts["east"]!!.toDouble(), parts["opacity"]!!.toDouble(), "/api/files/$file").also(overlays::add)) }
            "GET api/formations/#/anchors" -> ok(overlays.filter { it.formationId == n }.flatMap { anchors[it.id].orEmpty() })
            "DELETE api/overlays/#" -> if (overlays.removeIf { it.id == n }) status(204) else status(404)
            "GET api/files/#" -> files[n]?.let { bytes(it.first, it.second) } ?: status(404)
            "POST api/markers" -> body<CreateMarkerRequest>(r).let {
                val mk = Marker(id(), it.formationId, it.title, it.notes, it.type ?: "Point", it.latitude, it.longitude, it.iconUrl,
                    createdBy = me.username, createdAt = Instant.now().toString())
                markers.add(mk); shareMarker(mk); ok(mk) }
            "PUT api/markers/#" -> markerIndex(n)?.let { i ->
                val q = body<UpdateMarkerRequest>(r); val o = markers[i]
                markers[i] = o.copy(latitude = q.latitude ?: o.latitude, longitude = q.longitude ?: o.longitude, title = q.title ?: o.title,
                    notes = q.notes ?: o.notes, iconUrl = q.iconUrl?.ifEmpty { null } ?: if (q.iconUrl == "") null else o.iconUrl,
                    radiusHot = q.radiusHot ?: o.radiusHot, radiusWarm = q.radiusWarm ?: o.radiusWarm, radiusCold = q.radiusCold ?: o.radiusCold,
                    colorHot = q.colorHot ?: o.colorHot, colorWarm = q.colorWarm ?: o.colorWarm, colorCold = q.colorCold ?: o.colorCold,
                    radiusUnit = q.radiusUnit ?: o.radiusUnit, isLocked = q.isLocked ?: o.isLocked)
                shareMarker(markers[i]); ok(markers[i]) } ?: status(404)
            "DELETE api/markers/#" -> markerIndex(n)?.let { i ->
                val mk = markers.removeAt(i)
                push("formation:${mk.formationId}", "MarkerRemoved", buildJsonObject { put("id", mk.id); put("formationId", mk.formationId) })
                status(204) } ?: status(404)
            "POST api/markers/#/attachments" -> markerIndex(n)?.let { i ->
                val q = body<AddAttachmentRequest>(r); attach(i, AttachmentDto(id(), q.type, q.url, q.notes)) } ?: status(404)
            "POST api/markers/#/attachments/upload" -> markerIndex(n)?.let { i ->
                val (parts, file) = upload(r); attach(i, AttachmentDto(file, "File", "/api/files/$file", parts["filename"])) } ?: status(404)
            "POST api/paths" -> body<CreatePathRequest>(r).let {
                ok(Path(id(), it.formationId, it.title ?: "Route", it.pointsJson, it.color ?: "#3498DB", it.weight, it.shape ?: "line").also(paths::add)) }
            "PUT api/paths/#" -> paths.indexOfFirst { it.id == n }.takeIf { it >= 0 }?.let { i ->
                val q = body<UpdatePathRequest>(r); val o = paths[i]
                paths[i] = o.copy(color = q.color ?: o.color, weight = q.weight ?: o.weight, title = q.title ?: o.title); ok(paths[i]) } ?: status(404)
            "DELETE api/paths/#" -> if (paths.removeIf { it.id == n }) status(204) else status(404)
            "GET api/resources" -> ok(resources)
            "GET api/resources/#/file" -> resources.firstOrNull { it.id == n && it.kind == "Document" }?.let { files[resourceFiles[n]] }?.let { bytes(it.first, it.second) } ?: status(404)
            "GET api/chat" -> ok(chat)
            "POST api/chat" -> { say(me.displayName ?: me.username, body<SendChatRequest>(r).body); status(204) }
            "POST api/exercise" -> { isExercise = body<ExerciseRequest>(r).on
                push("team:${team.id}", "ExerciseState", buildJsonObject { put("isExercise", isExercise) }); status(204) }
            "POST api/exercise/inject" -> { say("Exercise", body<InjectRequest>(r).body); status(204) }
            "GET api/exercise/schedule" -> ok(scheduled)
            "POST api/exercise/schedule" -> body<ScheduleInjectRequest>(r).let { schedule(it.body, it.delayMinutes); status(204) }
            "DELETE api/exercise/schedule/#" -> if (scheduled.removeIf { it.id == n }) status(204) else status(404)
            "GET api/exercise/scenarios" -> ok(scenarios)
            "POST api/exercise/scenarios" -> { val t = body<ScenarioFromInjectRequest>(r).text
                scenarios.add(ScenarioDto(id(), t.take(40), listOf(ScenarioInjectDto(0, t)))); status(204) }
            "DELETE api/exercise/scenarios/#" -> if (scenarios.removeIf { it.id == n }) status(204) else status(404)
            "POST api/exercise/scenarios/#/launch" -> scenarios.firstOrNull { it.id == n }?.let { sc ->
                sc.injects.forEach { schedule(it.body, it.offsetMinutes) }; status(204) } ?: status(404)
            else -> status(404)
        }
    }

    private fun login(q: LoginRequest): MockResponse {
        val m = members.firstOrNull { it.username == q.username }
        if (q.teamCode != team.joinCode || m == null || q.passphrase != passphrase) return status(401)
        val token = UUID.randomUUID().toString(); tokens[token] = m.id
        return ok(LoginResponse(token, Instant.now().plusSeconds(86400).toString(), m))
    }

    private fun collect(endpoint: String, r: RecordedRequest): MockResponse {
        val b = json.parseToJsonElement(r.body.readUtf8()).jsonObject
        if (b["apiKey"]?.jsonPrimitive?.contentOrNull.isNullOrBlank()) return status(400)
        collected.add(endpoint to b)
        return if (endpoint == "session") raw("{\"sessionToken\":\"${UUID.randomUUID()}\"}") else status(204)
    }

    private fun markerIndex(id: Int) = markers.indexOfFirst { it.id == id }.takeIf { it >= 0 }

    private fun attach(i: Int, a: AttachmentDto): MockResponse {
        markers[i] = markers[i].copy(attachments = markers[i].attachments.orEmpty() + a); return ok(a)
    }

    /** Reads a multipart body: its text parts, and the "file" part stored under a new id (its file name as "filename"). */
    private fun upload(r: RecordedRequest): Pair<Map<String, String>, Int> {
        val boundary = r.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val parts = mutableMapOf<String, String>(); var file = 0
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                if (name == "file") {
                    file = id(); files[file] = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
                    Regex("filename=\"([^\"]*)\"").find(cd)?.let { parts["filename"] = it.groupValues[1] }
                } else parts[name] = part.body.readUtf8()
            }
        }
        return parts to file
    }

    private fun say(sender: String, text: String) {
        val c = ChatMessage(id(), sender, text, Instant.now().toString()); chat.add(c)
        push("team:${team.id}", "ChatReceived", buildJsonObject {
            put("id", c.id); put("teamId", team.id); put("senderName", c.senderName); put("body", c.body); put("sentAt", c.sentAt) })
    }

    private fun schedule(text: String, minutes: Int) {
        scheduled.add(ScheduledInjectDto(id(), text, Instant.now().plusSeconds(minutes * 60L).toString()))
        fireDueInjects()
    }

    private fun fireDueInjects() = synchronized(this) {
        val due = scheduled.filter { Instant.parse(it.dueAt) <= Instant.now() }
        scheduled.removeAll(due); due.forEach { say("Exercise", it.body) }
    }

    private fun shareMarker(m: Marker) = push("formation:${m.formationId}", "MarkerShared", buildJsonObject {
        put("id", m.id); put("lat", m.latitude); put("lng", m.longitude); put("title", m.title); put("notes", m.notes)
        put("type", m.type); put("iconUrl", m.iconUrl); put("isLocked", m.isLocked); put("formationId", m.formationId) })

    private fun push(group: String, target: String, arg: JsonElement, except: WebSocket? = null) {
        val msg = "{\"type\":1,\"target\":\"$target\",\"arguments\":[$arg]}\u001e"
        conns.filter { group in it.groups && it.ws !== except }.forEach { it.ws.send(msg) }
    }

    /** The situation hub: JSON hub protocol records, each ending in 0x1E. */
    private inner class HubListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { conns.add(Conn(webSocket)) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val c = conns.firstOrNull { it.ws === webSocket } ?: return
            text.split('\u001e').filter { it.isNotBlank() }.forEach { rec ->
                val o = json.parseToJsonElement(rec).jsonObject
                // Any first record is taken as the handshake and answered with an empty object. A
                // SignalR server instead reads the requested protocol and answers with an error if
                // it does not support it.
                if (!c.open) { c.open = true; webSocket.send("{}\u001e"); return@forEach }
                // Only invocations, type 1, are acted on, and none gets a reply. A SignalR server
                // answers an invocation that carries an invocationId with a completion message,
                // which this stub never sends.
                if (o["type"]?.jsonPrimitive?.int != 1) return@forEach
                val arg = o["arguments"]!!.jsonArray.firstOrNull()
                synchronized(this@StubServer) {
                    when (o["target"]?.jsonPrimitive?.content) {
                        "JoinTeam" -> c.groups.add("team:${arg!!.jsonPrimitive.content}")
                        "JoinFormation" -> c.groups.add("formation:${arg!!.jsonPrimitive.content}")
                        "LeaveFormation" -> c.groups.remove("formation:${arg!!.jsonPrimitive.content}")
                        "UpdatePosition" -> c.groups.filter { it.startsWith("team:") }.forEach { push(it, "PositionUpdated", arg!!, webSocket) }
                    }
                }
            }
        }
        // The Java client sends its records as binary frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { conns.removeIf { it.ws === webSocket }; webSocket.close(code, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { conns.removeIf { it.ws === webSocket } }
    }

    private inline fun <reified T> body(r: RecordedRequest): T = json.decodeFromString(r.body.readUtf8())
    private inline fun <reified T> ok(v: T) = raw(json.encodeToString(v))
    private fun raw(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)
    private fun status(code: Int) = MockResponse().setResponseCode(code)
    private fun bytes(mime: String, b: ByteArray) = MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(b))
}

/** A w x h PNG of one solid colour (0xRRGGBB). */
fun png(w: Int, h: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + w * 3) { i -> if (i == 0) 0 else (rgb shr (8 * (2 - (i - 1) % 3)) and 0xFF).toByte() }
    val raw = ByteArray(row.size * h).also { for (y in 0 until h) row.copyInto(it, y * row.size) }
    val out = java.io.ByteArrayOutputStream()
    fun chunk(type: String, data: ByteArray) {
        val d = java.io.DataOutputStream(out); d.writeInt(data.size); val t = type.toByteArray() + data
        d.write(t); d.writeInt(CRC32().apply { update(t) }.value.toInt())
    }
    out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
    val z = Deflater().apply { setInput(raw); finish() }; val buf = ByteArray(raw.size + 64)
    chunk("IDAT", buf.copyOf(z.deflate(buf)))
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** Runs the stand-in on its own: `mvn -B -q test-compile exec:java` (see README). */
fun main(args: Array<String>) {
    val s = StubServer()
    val url = s.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in server at $url")
    println("Sign in: team code ${s.team.joinCode}, user ${s.members[0].username} (Commander) or ${s.members[1].username}, passphrase ${s.passphrase}")
    Thread.currentThread().join()
}
