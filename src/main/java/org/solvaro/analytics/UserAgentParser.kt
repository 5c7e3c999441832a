/*
 * Sorts a User-Agent string into browser name and major version, operating system and device type.
 * parse returns BrowserInfo.UNKNOWN for null or blank input. Otherwise it runs three separate
 * checks on the same string and packs their results together. Each check is a first-match-wins
 * chain, so the order of its tests settles overlapping tokens.
 */
package org.solvaro.analytics

/**
 * Minimal User-Agent parser. Returns browser / OS / device type
 * using regex heuristics. Bots are identified but not fully attributed.
 */
internal object UserAgentParser {

    /**
     * Captures only the leading digits after the token, so "Edg/120.0.2210" yields version "120".
     */
    private val EDGE = Regex("""Edg(?:A|iOS)?/(\d+)""")
    private val OPERA = Regex("""(?:OPR|Opera)/(\d+)""")
    private val SAMSUNG = Regex("""SamsungBrowser/(\d+)""")
    private val VIVALDI = Regex("""Vivaldi/(\d+)""")
    private val FIREFOX = Regex("""(?:Firefox|FxiOS)/(\d+)""")
    private val CHROME = Regex("""(?:Chrome|CriOS)/(\d+)""")
    private val SAFARI_VERSION = Regex("""Version/(\d+)""")
    private val IE_MSIE = Regex("""MSIE (\d+)""")
    private val BOT = Regex("""bot|crawl|spider|slurp|bingpreview""", RegexOption.IGNORE_CASE)

    fun parse(userAgent: String?): BrowserInfo {
        if (userAgent.isNullOrBlank()) return BrowserInfo.UNKNOWN

        val (browser, version) = detectBrowser(userAgent)
        return BrowserInfo(
            browser = browser,
            version = version,
            os = detectOs(userAgent),
            device = detectDevice(userAgent)
        )
    }

    private fun detectBrowser(ua: String): Pair<String, String?> {
        // Order matters — more specific strings first.
        EDGE.find(ua)?.let { return "Edge" to it.groupValues[1] }
        OPERA.find(ua)?.let { return "Opera" to it.groupValues[1] }
        SAMSUNG.find(ua)?.let { return "Samsung Internet" to it.groupValues[1] }
        VIVALDI.find(ua)?.let { return "Vivaldi" to it.groupValues[1] }
        FIREFOX.find(ua)?.let { return "Firefox" to it.groupValues[1] }
        // Chrome strings also carry a "Safari/" token, which is why this test comes before the
        // Safari branch.
        CHROME.find(ua)?.let { return "Chrome" to it.groupValues[1] }

        // Safari: has "Safari" but not Chrome (since Chrome includes Safari token)
        if (ua.contains("Safari") && !ua.contains("Chrome") && !ua.contains("Chromium")) {
            // The version is null when there is no "Version/" token.
            return "Safari" to SAFARI_VERSION.find(ua)?.groupValues?.get(1)
        }

        IE_MSIE.find(ua)?.let { return "Internet Explorer" to it.groupValues[1] }
        // A Trident string without MSIE gives Internet Explorer with a null version.
        if (ua.contains("Trident/")) return "Internet Explorer" to null

        return "Unknown" to null
    }

    /**
     * Android strings contain "Linux", so Android is tested first; iOS is tested before macOS.
     */
    private fun detectOs(ua: String): String = when {
        ua.contains("Windows") -> "Windows"
        ua.contains("Android") -> "Android"
        ua.contains("CrOS") -> "ChromeOS"
        ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod") -> "iOS"
        ua.contains("Mac OS X") || ua.contains("Macintosh") -> "macOS"
        ua.contains("Linux") || ua.contains("X11") -> "Linux"
        else -> "Unknown"
    }

    private fun detectDevice(ua: String): String = when {
        // Checked first, so a crawler that claims to be an iPhone is still reported as Bot.
        BOT.containsMatchIn(ua) -> "Bot"
        ua.contains("iPad") -> "Tablet"
        ua.contains("Tablet") -> "Tablet"
        // An Android string without "Mobile", such as "Android 13; SM-X700", is treated as a
        // tablet.
        ua.contains("Android") && !ua.contains("Mobile") -> "Tablet"
        ua.contains("Mobile") -> "Mobile"
        ua.contains("iPhone") || ua.contains("iPod") -> "Mobile"
        else -> "Desktop"
    }
}
