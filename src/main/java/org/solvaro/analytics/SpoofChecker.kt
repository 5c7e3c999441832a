package org.solvaro.analytics

/**
 * Determines whether a client-reported browser string contradicts the browser
 * detected from the request's User-Agent header.
 *
 * Chromium-equivalent browsers (Chrome, Brave, Vivaldi, Opera, Edge,
 * Samsung Internet) are treated as equivalent and never reported as a mismatch.
 *
 * If EITHER side is missing or isn't a known browser family, the check is
 * treated as non-spoofed.
 */
public object SpoofChecker {

    // Browsers treated as interchangeable when comparing reported and detected values.
    private val CHROMIUM_EQUIVALENTS: Set<String> = setOf(
        "Chrome", "Brave", "Vivaldi", "Opera", "Edge", "Samsung Internet",
    )

    private val KNOWN_FAMILIES: Set<String> = setOf(
        "Chrome", "Firefox", "Safari", "Edge", "Opera",
        "Samsung Internet", "Vivaldi", "Brave", "Internet Explorer",
    )

    /**
     * Detailed spoof assessment: the mismatch flag together with the normalized
     * `reportedBrowser` and the `detectedBrowser`.
     */
    public fun check(
        clientReportedBrowser: String?,
        userAgent: String?,
    ): SpoofAssessment {
        val reported = normalize(clientReportedBrowser)
        // Normalizing the detected name too means a casing difference alone never counts as a
        // mismatch.
        val detected = normalize(UserAgentParser.parse(userAgent).browser)

        if (reported == null || detected == null) {
            return SpoofAssessment(mismatch = false, reportedBrowser = reported, detectedBrowser = detected)
        }
        // normalize returns unrecognised names trimmed rather than null, so this guard is what
        // keeps unknown families from ever being flagged.
        if (!KNOWN_FAMILIES.contains(reported) || !KNOWN_FAMILIES.contains(detected)) {
            return SpoofAssessment(mismatch = false, reportedBrowser = reported, detectedBrowser = detected)
        }
        // Different names only count as a mismatch if at least one falls outside the Chromium set,
        // so "Brave" against "Chrome" passes but "Firefox" against "Chrome" is flagged.
        val mismatch = reported != detected &&
            !(reported in CHROMIUM_EQUIVALENTS && detected in CHROMIUM_EQUIVALENTS)
        return SpoofAssessment(mismatch = mismatch, reportedBrowser = reported, detectedBrowser = detected)
    }

    // Maps a name to its known family spelling (case-insensitive); unknown names are returned trimmed.
    private fun normalize(name: String?): String? {
        if (name.isNullOrBlank()) return null
        val trimmed = name.trim()
        // For example, " firefox " becomes "Firefox".
        return KNOWN_FAMILIES.firstOrNull { it.equals(trimmed, ignoreCase = true) } ?: trimmed
    }
}
