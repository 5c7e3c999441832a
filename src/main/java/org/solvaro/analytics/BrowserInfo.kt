package org.solvaro.analytics

/** Browser, version, OS and device described by a User-Agent string. */
data class BrowserInfo(
    val browser: String,
    val version: String?,
    val os: String,
    val device: String,
) {
    companion object {
        /**
         * Shared fallback. The version is null rather than "Unknown".
         */
        val UNKNOWN = BrowserInfo("Unknown", null, "Unknown", "Unknown")
    }
}
