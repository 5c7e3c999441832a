package org.solvaro.analytics

/**
 * Result of a [AutomationDetector.detect] run. See [AutomationDetector] for
 * detection logic.
 *
 * @param isSuspected True when automation is suspected.
 * @param confidence Score; higher means more likely automated.
 * @param reasons Human-readable explanations for each matched heuristic.
 */
data class AutomationAssessment(
    val isSuspected: Boolean,
    val confidence: Int,
    val reasons: List<String>,
) {
    /**
     * Shared value for input that matched no heuristic. It has zero confidence and an empty reason
     * list.
     */
    companion object {
        /** A clean assessment: not suspected, zero confidence, no reasons. */
        val NONE = AutomationAssessment(false, confidence = 0, reasons = emptyList())
    }
}
