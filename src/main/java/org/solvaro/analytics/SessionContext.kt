package org.solvaro.analytics

/**
 * Context describing a session's user, device, traffic source and environment.
 */
data class SessionContext(
    val userId: String? = null,
    val userAgent: String? = null,
    val ipAddress: String? = null,
    val browser: String? = null,
    val os: String? = null,
    val osVersion: String? = null,
    val device: String? = null,
    val country: String? = null,
    val city: String? = null,
    val referrer: String? = null,
    val utmSource: String? = null,
    val utmMedium: String? = null,
    val utmCampaign: String? = null,
    val appVersion: String? = null,
    // Screen
    val screenWidth: Int? = null,
    val screenHeight: Int? = null,
    val viewportWidth: Int? = null,
    val viewportHeight: Int? = null,
    val devicePixelRatio: Double? = null,
    val colorDepth: Int? = null,
    // Locale
    val language: String? = null,
    val timezone: String? = null,
    // Hardware hints
    val connectionType: String? = null,
    val cpuCores: Int? = null,
    val deviceMemoryGb: Double? = null,
    // Preferences
    val prefersColorScheme: String? = null,
    val prefersReducedMotion: Boolean? = null,
    // Environment
    val touch: Boolean? = null,
)
