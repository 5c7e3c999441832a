/*
 * Declares the single JSON POST call that a transport must implement.
 */
package org.solvaro.analytics

/** Sends one JSON POST and returns the status and body; the client's seam for tests and custom stacks. */
interface HttpTransport {
    fun postJson(url: String, jsonBody: String): TransportResponse
}
