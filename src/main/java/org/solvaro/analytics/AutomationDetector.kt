package org.solvaro.analytics

object AutomationDetector {
    // Tokens of known headless / scripted clients, matched as whole words,
    // case-insensitively.
    private val TOOL_UA = Regex(
        "\\b(curl|wget|python-requests|httpx|aiohttp|Go-http-client|okhttp|axios|" +
            "node-fetch|Java|libwww-perl|HttpClient|RestSharp|Apache-HttpClient|" +
            "PostmanRuntime|insomnia|PhantomJS|HeadlessChrome|Headless|Selenium|" +
            "WebDriver|Playwright|Puppeteer|scrapy|bot|crawler|spider|slurp|" +
            "facebookexternalhit|bingpreview)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * @param headers the request header map, used for the weak-signal fallback.
     *                Pass null to score on the User-Agent alone.
     */
    fun detect(userAgent: String?, headers: Map<String, String>? = null): AutomationAssessment {
        // Whitespace-only counts as missing. Scored above the header hint (35) and below a tool
        // token (90).
        if (userAgent.isNullOrBlank()) {
            return AutomationAssessment(true, 70, listOf("Empty or missing User-Agent"))
        }
        // Checked before the header hint, so a tool token always scores 90 even when browser-like
        // headers are present. Whole-word matching means a token inside a longer word, such as
        // "bot" in "Googlebot", does not match.
        TOOL_UA.find(userAgent)?.let { m ->
            return AutomationAssessment(true, 90, listOf("Known automation token: ${m.value}"))
        }

        // Weak signal: a UA that *claims* to be a mainstream browser but
        // arrives without any Accept-Language / Sec-Fetch-* headers. Scored
        // low since this is a hint, not proof, and skipped entirely when no
        // header map is supplied.
        val claimsBrowser = userAgent.contains("Mozilla") && (
            userAgent.contains("Chrome") || userAgent.contains("Firefox") ||
                userAgent.contains("Safari") || userAgent.contains("Edg")
            )
        if (claimsBrowser && headers != null) {
            // Header names are compared ignoring case, whatever casing the map's keys use.
            val hasAcceptLanguage = headers.keys.any { it.equals("Accept-Language", true) }
            val hasSecFetch = headers.keys.any { it.startsWith("Sec-Fetch-", true) }
            // Either header alone is enough to clear the hint.
            if (!hasAcceptLanguage && !hasSecFetch) {
                return AutomationAssessment(
                    true, 35,
                    listOf("Browser-claiming User-Agent with no Accept-Language or Sec-Fetch-* headers")
                )
            }
        }
        return AutomationAssessment.NONE
    }
}
