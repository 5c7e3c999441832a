package org.solvaro.analytics

/** Minimal outcome of a transport call. */
public data class TransportResponse(
    val statusCode: Int,
    val body: String,
)
