package org.dalbelio.situationware

import android.os.Build
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.solvaro.analytics.AnalyticsClient
import org.solvaro.analytics.AnalyticsClientOptions
import org.solvaro.analytics.SessionContext

/**
 * Thin wrapper around the SolvaRo analytics client.
 *
 * Tracking calls run on a single background daemon thread. Calls made
 * before init() are ignored.
 *
 * Usage (from any screen):  Analytics.page("/my/route")
 *                            Analytics.event("device_scanned", "devices")
 */
object Analytics {
    private const val KEY = "YOUR_SOLVARO_WRITE_KEY"

    /**
     * Volatile so a client set by init() is seen by callers on other threads.
     */
    @Volatile
    private var client: AnalyticsClient? = null
    /**
     * One thread runs tasks in submission order, so the session is created before any page or
     * event queued after init(). As a daemon thread, it does not hold the process open, and queued
     * tasks may be dropped at exit.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "solvaro-analytics").apply { isDaemon = true }
    }

    /** Initialise the client and open a session on the background thread. */
    fun init() {
        // With a blank or placeholder key, client stays null and every tracking call is ignored.
        if (KEY.isBlank() || KEY.startsWith("YOUR_")) return // not configured yet — no-op
        val c = AnalyticsClient(AnalyticsClientOptions(KEY, environment = "Production"))
        client = c
        exec.execute {
            c.createSession(SessionContext(
                os = "Android", osVersion = "Android " + Build.VERSION.RELEASE,
                appVersion = "2.0.0 (1)"))
            c.trackEvent("app_open", category = "lifecycle")
        }
    }

    /** Track a page view. */
    fun page(path: String) {
        val c = client ?: return
        exec.execute { c.trackPageView(path) }
    }

    /** Track a custom event. */
    fun event(name: String, category: String? = null) {
        val c = client ?: return
        exec.execute { c.trackEvent(name, category) }
    }
}
