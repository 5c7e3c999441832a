package org.solvaro.analytics

import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Collector client: session + ingest events. No call throws to the caller;
 * `trackEvent`/`trackPageView`/`trackException` are non-blocking.
 *
 * Config is injected explicitly — read from env/secrets by the caller.
 */
class AnalyticsClient @JvmOverloads constructor(
    private val options: AnalyticsClientOptions,
    private val transport: HttpTransport = DefaultHttpTransport(options.timeoutMs),
) : AutoCloseable {

    private val base: String = options.baseUrl.trimEnd('/')
    /**
     * One worker thread runs the sends one at a time, in the order they were queued. flush relies
     * on that order. The thread is a daemon, so it never keeps the JVM alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "solvaro-analytics").apply { isDaemon = true }
    }

    /**
     * Volatile because createSession can write this from a caller thread or from the worker, and
     * the worker reads it.
     */
    @Volatile
    private var cachedSessionToken: String? = null

    /**
     * Creates a server-side session and caches the token for subsequent calls
     * on this client. Pass a [SessionContext] for geo/referrer/UTM/customer-ID
     * fields; pass null (or omit) for a bare session with no metadata. Returns
     * null on transport failure or a non-2xx response — callers should treat a
     * null token as "no session available" and pass session-less events rather
     * than retrying here.
     */
    @JvmOverloads
    fun createSession(ctx: SessionContext? = null): String? {
        return try {
            // Client-side fill: derive browser/OS/device from the UA when it's
            // present but the matching hint is absent.
            val derived = if (ctx?.userAgent != null &&
                (ctx.browser == null || ctx.os == null || ctx.device == null)
            ) UserAgentParser.parse(ctx.userAgent) else null
            // This stays null rather than false when there is no user agent, so the server gets no
            // automation verdict.
            val automation = ctx?.userAgent?.let {
                AutomationDetector.detect(it, null).isSuspected
            }
            // Gather this device's static attributes (language/timezone/cores/…)
            // so they ride every session — explicit ctx values win.
            val info = if (options.autoCollectDevice) DeviceInfo.collect(options.appContext) else DeviceInfo.Info()
            // Each field takes the explicit ctx value first. For os and device, a parsed UA result
            // then wins over DeviceInfo, even when the parsed field is null. Browser has no
            // DeviceInfo fallback.
            val body = Json.obj(
                "apiKey" to options.apiKey,
                "environment" to options.environment,
                "userId" to ctx?.userId,
                "userAgent" to ctx?.userAgent,
                "ipAddress" to ctx?.ipAddress,
                "browser" to (ctx?.browser ?: derived?.browser),
                "os" to (ctx?.os ?: if (derived != null) derived.os else info.os),
                "osVersion" to ctx?.osVersion,
                "device" to (ctx?.device ?: if (derived != null) derived.device else info.device),
                "isAutomated" to automation,
                "country" to ctx?.country,
                "city" to ctx?.city,
                "referrer" to ctx?.referrer,
                "utmSource" to ctx?.utmSource,
                "utmMedium" to ctx?.utmMedium,
                "utmCampaign" to ctx?.utmCampaign,
                "appVersion" to ctx?.appVersion,
                "screenWidth" to (ctx?.screenWidth ?: info.screenWidth),
                "screenHeight" to (ctx?.screenHeight ?: info.screenHeight),
                "viewportWidth" to ctx?.viewportWidth,
                "viewportHeight" to ctx?.viewportHeight,
                "devicePixelRatio" to (ctx?.devicePixelRatio ?: info.devicePixelRatio),
                "colorDepth" to ctx?.colorDepth,
                "language" to (ctx?.language ?: info.language),
                "timezone" to (ctx?.timezone ?: info.timezone),
                "connectionType" to ctx?.connectionType,
                "cpuCores" to (ctx?.cpuCores ?: info.cpuCores),
                "deviceMemoryGb" to (ctx?.deviceMemoryGb ?: info.deviceMemoryGb),
                "prefersColorScheme" to ctx?.prefersColorScheme,
                "prefersReducedMotion" to ctx?.prefersReducedMotion,
                "touch" to ctx?.touch,
            )
            val r = transport.postJson("$base/api/collect/session", body)
            // The cached token changes only on a 2xx response that carries a sessionToken. A
            // failure leaves any earlier token in place.
            if (r.statusCode in 200..299) Json.extractString(r.body, "sessionToken")?.also {
                cachedSessionToken = it
            } else null
        } catch (e: Throwable) {
            // Throwable is caught here as well, so even an Error from parsing or collection
            // becomes a null token.
            null
        }
    }

    /** Fire-and-forget pageview. Never throws to the caller. */
    @JvmOverloads
    fun trackPageView(
        path: String,
        title: String? = null,
        sessionToken: String? = null,
        referrer: String? = null,
        url: String? = null,
        loadMs: Int? = null,
    ) {
        // resolveToken runs inside the task, so creating a session lazily blocks the worker
        // thread, not the caller.
        fireAndForget {
            post(
                "pageview", Json.obj(
                    "apiKey" to options.apiKey,
                    "environment" to options.environment,
                    "path" to path,
                    "url" to url,
                    "title" to title,
                    "loadMs" to loadMs,
                    "sessionToken" to resolveToken(sessionToken),
                    "referrer" to referrer,
                )
            )
        }
    }

    /**
     * Report how long the user spent on a view, to make page-dwell / time-on-page
     * available. Call when the user leaves a view.
     */
    @JvmOverloads
    fun trackPageTiming(path: String, dwellMs: Int, sessionToken: String? = null, loadMs: Int? = null) {
        fireAndForget {
            post("pagetiming", Json.obj(
                "apiKey" to options.apiKey,
                "environment" to options.environment,
                "path" to path,
                "dwellMs" to dwellMs,
                "loadMs" to loadMs,
                "sessionToken" to resolveToken(sessionToken)))
        }
    }

    /** Fire-and-forget custom event. Never throws to the caller. */
    @JvmOverloads
    fun trackEvent(
        name: String,
        category: String? = null,
        label: String? = null,
        value: Double? = null,
        sessionToken: String? = null,
        properties: String? = null,
    ) {
        fireAndForget {
            post(
                "event", Json.obj(
                    "apiKey" to options.apiKey,
                    "environment" to options.environment,
                    "name" to name,
                    "category" to category,
                    "label" to label,
                    "value" to value,
                    "sessionToken" to resolveToken(sessionToken),
                    "properties" to properties,
                )
            )
        }
    }

    /** Fire-and-forget exception capture. Never throws to the caller. */
    @JvmOverloads
    fun trackException(
        type: String?,
        message: String?,
        stackTrace: String? = null,
        severity: String? = "Error",
        isHandled: Boolean = true,
    ) {
        // Exceptions are sent without a session token.
        fireAndForget {
            post(
                "exception", Json.obj(
                    "apiKey" to options.apiKey,
                    "environment" to options.environment,
                    "type" to type,
                    "message" to message,
                    "stackTrace" to stackTrace,
                    "severity" to (severity ?: "Error"),
                    "isHandled" to isHandled,
                )
            )
        }
    }

    /**
     * Convenience overload: capture a caught [Throwable] directly. Caller controls `isHandled`:
     * pass `true` for an exception you caught, `false` for an unhandled/crash exception.
     *
     * The full stack trace (including any cause chain) is sent as `stackTrace`.
     */
    @JvmOverloads
    fun trackException(error: Throwable, isHandled: Boolean = true, severity: String? = "Error") {
        trackException(
            type = error.javaClass.simpleName,
            message = error.message,
            stackTrace = error.stackTraceToString(),
            severity = severity,
            isHandled = isHandled,
        )
    }

    /**
     * Report one server API request (method, path, status, duration) into the
     * app's API-health analytics. Call from a request interceptor/filter.
     * Never throws to the caller; consumers should sample at very high request volume.
     */
    fun trackRequest(method: String, path: String, statusCode: Int, durationMs: Double) {
        fireAndForget {
            post("request", Json.obj(
                "apiKey" to options.apiKey,
                "environment" to options.environment,
                "method" to method,
                "path" to path,
                "statusCode" to statusCode,
                "durationMs" to durationMs,
            ))
        }
    }

    /** Report a batch of outbound third-party API calls (e.g. collected by an interceptor). Never throws. */
    fun reportExternalUsage(calls: List<ExternalCallReport>) {
        // An empty list queues nothing and posts nothing.
        if (calls.isEmpty()) return
        fireAndForget {
            // The batch is built on the worker. If any timestamp fails to format, the whole batch
            // is dropped without notice.
            val arr = Json.array(calls.map { c ->
                Json.obj(
                    "provider" to c.provider, "statusCode" to c.statusCode, "durationMs" to c.durationMs,
                    "occurredAt" to DateTimeFormatter.ISO_INSTANT.format(c.occurredAtUtc),
                    "resource" to c.resource, "rateLimitLimit" to c.rateLimitLimit,
                    "rateLimitRemaining" to c.rateLimitRemaining, "rateLimitReset" to c.rateLimitReset)
            })
            post("external-usage", Json.obj(
                "apiKey" to options.apiKey, "environment" to options.environment, "calls" to arr))
        }
    }

    /** Blocks up to [timeoutMs] for in-flight fire-and-forget sends (tests, shutdown). */
    @JvmOverloads
    fun flush(timeoutMs: Long = 5000) {
        // The latch task runs only after every earlier task, because the executor has a single
        // thread. When it counts down, every send queued before flush has finished.
        val done = CountDownLatch(1)
        try {
            executor.execute { done.countDown() }
            // A timeout returns quietly. After close, execute is rejected and flush returns at
            // once.
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) { /* best-effort */ }
    }

    override fun close() {
        // shutdown still runs the tasks already queued, but it refuses new ones.
        executor.shutdown()
        try {
            // Sends still pending after 2 s are not cancelled. They can be lost when the JVM
            // exits, because the thread is a daemon.
            executor.awaitTermination(2, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so the caller can still see the interrupt.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * An explicit token wins, then the cached one. A failed createSession caches nothing, so every
     * later event retries with a bare session.
     */
    private fun resolveToken(explicit: String?): String? =
        explicit ?: (cachedSessionToken ?: createSession())

    private fun post(endpoint: String, body: String) {
        try {
            // The response is ignored, so non-2xx results are not reported.
            transport.postJson("$base/api/collect/$endpoint", body)
        } catch (_: Throwable) {
            // analytics failure must never affect the host app
        }
    }

    /**
     * The inner catch keeps the worker alive after a failing task. The outer catch absorbs
     * rejection once close has run.
     */
    private fun fireAndForget(block: () -> Unit) {
        try {
            executor.execute {
                try {
                    block()
                } catch (_: Throwable) {
                    // swallowed so the worker thread keeps running
                }
            }
        } catch (_: Throwable) {
            // executor rejected (already shut down) — drop silently, never throw to caller
        }
    }
}
