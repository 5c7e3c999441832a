/*
 * Starts StubServer, points an AnalyticsClient at it, opens a session, tracks and flushes one
 * event, then prints each endpoint and body the collector stored before stopping the server.
 */
package org.solvaro.analytics

import org.dalbelio.situationware.stub.StubServer

/** README's example: a client against the stand-in collector opens a session and sends an event. */
fun main() {
    val collector = StubServer().apply { start() }
    AnalyticsClient(AnalyticsClientOptions(apiKey = "demo-key", baseUrl = collector.url)).use { client ->
        println("session: " + client.createSession(SessionContext(userId = "demo", os = "Android")))
        client.trackEvent("report_opened", category = "reports")
        client.flush()
    }
    collector.collected.forEach { (endpoint, body) -> println("collector got $endpoint: $body") }
    collector.stop()
}
