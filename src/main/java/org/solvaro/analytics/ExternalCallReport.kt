package org.solvaro.analytics

import java.time.Instant

/** One outbound third-party API call, for [AnalyticsClient.reportExternalUsage]. */
data class ExternalCallReport(
    val provider: String,
    val statusCode: Int,
    val durationMs: Double,
    val occurredAtUtc: Instant,
    val resource: String? = null,
    val rateLimitLimit: Int? = null,
    val rateLimitRemaining: Int? = null,
    val rateLimitReset: String? = null,
)
