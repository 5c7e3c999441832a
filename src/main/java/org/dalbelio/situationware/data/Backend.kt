package org.dalbelio.situationware.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The app's preferences store: bearer token and base URL. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore("situationware")

/**
 * Holds the app's connection state (backend URL + bearer token, persisted with
 * DataStore) and hands out a configured Retrofit client for the current URL.
 */
class Backend(private val appContext: Context) {

    companion object {
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_BASE_URL = stringPreferencesKey("base_url")
        private const val DEFAULT_BASE_URL = "https://app.example"
    }

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    @Volatile private var token: String? = null
    @Volatile private var baseUrl: String = DEFAULT_BASE_URL
    @Volatile private var cachedApi: SituationWareApi? = null
    @Volatile private var cachedFor: String = ""

    val currentBaseUrl: String get() = baseUrl
    fun isLoggedIn(): Boolean = !token.isNullOrEmpty()
    fun authToken(): String? = token

    /** True when the active network has internet capability; assumes online
     *  when no ConnectivityManager is available. */
    fun isOnline(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    suspend fun load() {
        val prefs = appContext.dataStore.data.first()
        token = prefs[KEY_TOKEN]
        baseUrl = prefs[KEY_BASE_URL] ?: DEFAULT_BASE_URL
    }

    suspend fun setBaseUrl(url: String) {
        baseUrl = normalize(url)
        appContext.dataStore.edit { it[KEY_BASE_URL] = baseUrl }
        cachedApi = null
    }

    suspend fun saveToken(value: String?) {
        token = value
        appContext.dataStore.edit {
            if (value.isNullOrEmpty()) it.remove(KEY_TOKEN) else it[KEY_TOKEN] = value
        }
    }

    /** Signs out and empties the HTTP cache, so the offline fallback never serves this user's data to the next. */
    suspend fun logout() { saveToken(null); withContext(Dispatchers.IO) { httpCache.evictAll() } }

    // One cache for every client built here: OkHttp allows one Cache per directory.
    private val httpCache by lazy { Cache(File(appContext.cacheDir, "http-cache"), 25L * 1024 * 1024) }

    fun api(): SituationWareApi {
        val current = cachedApi
        if (current != null && cachedFor == baseUrl) return current

        val client = OkHttpClient.Builder()
            // HTTP cache backs the offline fallback: stale data is served only while disconnected.
            .cache(httpCache)
            .addInterceptor { chain ->
                val b = chain.request().newBuilder()
                token?.let { b.header("Authorization", "Bearer $it") }
                b.header("Accept", "application/json")
                if (!isOnline()) {
                    // Accept any cached response up to a week old.
                    b.header("Cache-Control", "public, only-if-cached, max-stale=604800")
                }
                chain.proceed(b.build())
            }
            .addNetworkInterceptor { chain ->
                // Store GET responses for the offline fallback. max-age=0 makes them stale at once,
                // so an online read always reaches the server and stale data is served only offline.
                val resp = chain.proceed(chain.request())
                if (chain.request().method == "GET") {
                    resp.newBuilder()
                        .header("Cache-Control", "public, max-age=0")
                        .removeHeader("Pragma")
                        .build()
                } else resp
            }
            .addInterceptor(
                HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
            )
            .build()

        val api = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SituationWareApi::class.java)

        cachedApi = api
        cachedFor = baseUrl
        return api
    }

    /** Resolve a server-relative path (e.g. /media/x.jpg) to an absolute URL. */
    fun absoluteUrl(path: String): String =
        if (path.startsWith("http")) path else baseUrl.trimEnd('/') + path

    /** Download a media file's bytes, sending the bearer token if set and the
     *  file lives on the backend's own origin. */
    suspend fun fetchBytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val url = absoluteUrl(path)
            val req = okhttp3.Request.Builder()
                .url(url)
                .apply { if (isBackendUrl(url)) token?.let { header("Authorization", "Bearer $it") } }
                .build()
            OkHttpClient().newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        } catch (_: Exception) { null }
    }

    private fun isBackendUrl(url: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val base = baseUrl.toHttpUrlOrNull() ?: return false
        return target.scheme == base.scheme && target.host == base.host && target.port == base.port
    }

    /** Update an existing path's color, weight and title. Returns true on success. */
    suspend fun updatePath(id: Int, color: String?, weight: Int?, title: String?): Boolean =
        try { api().updatePath(id, UpdatePathRequest(color, weight, title)); true } catch (_: Exception) { false }

    suspend fun deletePath(id: Int): Boolean =
        try { api().deletePath(id); true } catch (_: Exception) { false }

    // --- image overlays ---
    suspend fun overlays(formationId: Int): List<ImageOverlayDto> =
        try { api().overlays(formationId) } catch (_: Exception) { emptyList() }

    suspend fun deleteOverlay(id: Int): Boolean =
        try { api().deleteOverlay(id); true } catch (_: Exception) { false }

    suspend fun uploadOverlay(
        formationId: Int, bytes: ByteArray, fileName: String, mime: String,
        south: Double, west: Double, north: Double, east: Double, opacity: Double
    ): ImageOverlayDto? = try {
        val img = MultipartBody.Part.createFormData(
            "file", fileName, bytes.toRequestBody(mime.toMediaType())
        )
        api().uploadOverlay(
            formationId, img,
            textBody(south.toString()), textBody(west.toString()),
            textBody(north.toString()), textBody(east.toString()),
            textBody(opacity.toString())
        )
    } catch (_: Exception) { null }

    private fun textBody(v: String) =
        v.toRequestBody("text/plain".toMediaType())

    /**
     * Upload a photo/file attached to a report (marker). Returns true on success.
     */
    suspend fun uploadAttachment(markerId: Int, bytes: ByteArray, fileName: String, mime: String): Boolean {
        return try {
            val body = bytes.toRequestBody(mime.toMediaType())
            val part = MultipartBody.Part.createFormData("file", fileName, body)
            api().uploadAttachment(markerId, part)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** GPS anchors (image point sx, sy to longitude gx, latitude gy) of a formation's overlays. */
    suspend fun listGpsAnchors(formationId: Int): List<GpsAnchor> = api().gpsAnchors(formationId)

    // ---- Write-sync queue: mutations made offline are persisted and replayed
    //      in order by flushQueue. ----

    private val queueFile by lazy { File(appContext.filesDir, "write-queue.json") }

    @Synchronized private fun readQueue(): MutableList<QueuedWrite> = try {
        if (queueFile.exists())
            json.decodeFromString(ListSerializer(QueuedWrite.serializer()), queueFile.readText()).toMutableList()
        else mutableListOf()
    } catch (_: Exception) { mutableListOf() }

    @Synchronized private fun saveQueue(q: List<QueuedWrite>) {
        try { queueFile.writeText(json.encodeToString(ListSerializer(QueuedWrite.serializer()), q)) }
        catch (_: Exception) {}
    }

    /** Adds [w] at the end of the queue; read, add and save run as one step under the queue's lock. */
    @Synchronized private fun enqueue(w: QueuedWrite) { val q = readQueue(); q.add(w); saveQueue(q) }

    fun pendingCount(): Int = readQueue().size

    private val rawClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val b = chain.request().newBuilder()
                token?.let { b.header("Authorization", "Bearer $it") }
                b.header("Accept", "application/json")
                chain.proceed(b.build())
            }.build()
    }

    /** Execute one write directly with the uncached client. Returns success. */
    private fun rawWrite(w: QueuedWrite): Boolean = try {
        val url = (if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/") + w.path
        val body = w.body?.toRequestBody("application/json".toMediaType())
        val req = okhttp3.Request.Builder().url(url).method(w.method, body).build()
        rawClient.newCall(req).execute().use { it.isSuccessful }
    } catch (_: Exception) { false }

    /** Issue a write now if online; otherwise persist it for later replay. */
    private suspend fun queuedWrite(method: String, path: String, body: String?): Boolean =
        withContext(Dispatchers.IO) {
            val w = QueuedWrite(method, path, body)
            if (isOnline() && rawWrite(w)) true
            else { enqueue(w); false }
        }

    /** Replay queued writes in order; the ones that fail stay queued. */
    suspend fun flushQueue() = withContext(Dispatchers.IO) {
        if (!isOnline()) return@withContext
        val q = readQueue()
        if (q.isEmpty()) return@withContext
        val remaining = q.filterNot { rawWrite(it) }
        // Writes queued while replaying were appended after the replayed ones: keep them.
        synchronized(this@Backend) { saveQueue(remaining + readQueue().drop(q.size)) }
    }

    suspend fun sendChatQueued(body: String) =
        queuedWrite("POST", "api/chat", json.encodeToString(SendChatRequest.serializer(), SendChatRequest(body)))

    suspend fun updateMarkerQueued(id: Int, req: UpdateMarkerRequest) =
        queuedWrite("PUT", "api/markers/$id", json.encodeToString(UpdateMarkerRequest.serializer(), req))

    suspend fun editMarker(
        id: Int, latitude: Double?, longitude: Double?, title: String?, notes: String?,
        radiusUnit: String?, radiusHot: Double?, radiusWarm: Double?, radiusCold: Double?,
        colorHot: String?, colorWarm: String?, colorCold: String?, isLocked: Boolean?,
    ) = updateMarkerQueued(id, UpdateMarkerRequest(latitude, longitude, title, notes, null,
        radiusHot, radiusWarm, radiusCold, colorHot, colorWarm, colorCold, radiusUnit, isLocked))

    suspend fun deleteMarkerQueued(id: Int) =
        queuedWrite("DELETE", "api/markers/$id", null)

    /** Create a marker; returns it when the online request succeeds,
     *  or null when it was queued for later (no id yet). */
    suspend fun createMarkerQueued(req: CreateMarkerRequest): Marker? = withContext(Dispatchers.IO) {
        if (isOnline()) {
            try { return@withContext api().createMarker(req) } catch (_: Exception) {}
        }
        enqueue(QueuedWrite("POST", "api/markers",
            json.encodeToString(CreateMarkerRequest.serializer(), req)))
        null
    }

    private fun normalize(url: String): String {
        var u = url.trim()
        if (!u.startsWith("http")) u = "https://$u"
        return u.trimEnd('/')
    }
}
