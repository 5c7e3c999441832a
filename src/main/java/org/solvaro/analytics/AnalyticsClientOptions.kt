package org.solvaro.analytics

/**
 * Configuration for [AnalyticsClient]. Pass explicit values; the client does
 * not read env/secrets itself (callers own config and secret safety).
 */
data class AnalyticsClientOptions(
    val apiKey: String,
    val baseUrl: String = "https://collector.example",
    val environment: String = "Production",
    val timeoutMs: Int = 5000,
    /**
     * Auto-collect this device's static attributes (OS, device/model, language,
     * timezone, screen, CPU/memory) and attach them to [AnalyticsClient.createSession]
     * unless the same fields are set explicitly on [SessionContext]. Default on.
     */
    val autoCollectDevice: Boolean = true,
    /**
     * The app/Activity context used for device auto-collection. Optional; on a
     * non-app JVM just leave it null, or set [autoCollectDevice] false and supply
     * hints on [SessionContext].
     */
    val appContext: Any? = null,
)
