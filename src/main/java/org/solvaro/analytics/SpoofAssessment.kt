package org.solvaro.analytics

/** Outcome of a spoof check. */
public data class SpoofAssessment(
    val mismatch: Boolean,
    val reportedBrowser: String?,
    val detectedBrowser: String?,
)
