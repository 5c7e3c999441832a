/*
 * Tests AnalyticsClient against StubServer's collector, which keeps each accepted post as an
 * endpoint and JSON body pair in collected, so the tests can assert on exactly what was sent. The
 * last three tests call AutomationDetector, SpoofChecker and ClientIp directly. Each test gets a
 * fresh server and client, and stop() closes both.
 */
package org.solvaro.analytics

import java.time.Instant
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.dalbelio.situationware.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsTest {
    private val stub = StubServer().also { it.start() }
    private val client = AnalyticsClient(AnalyticsClientOptions("key-1", baseUrl = stub.url, environment = "Test"))
    private val chromeUa = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"

    @After fun stop() { client.close(); stub.stop() }

    private fun sent(endpoint: String) = stub.collected.filter { it.first == endpoint }.map { it.second }
    /**
     * single() fails the test unless exactly one post went to that endpoint.
     */
    private fun field(endpoint: String, key: String) = sent(endpoint).single()[key]?.jsonPrimitive?.content

    @Test fun createSessionSendsContextAndDerivedFieldsAndIsReused() {
        val token = client.createSession(SessionContext(userId = "u1", userAgent = chromeUa, osVersion = "14"))
        val body = sent("session").single()
        // Browser, os and device are derived from the user-agent string alone, and cpuCores comes
        // from the JVM's processor count.
        assertEquals(listOf("key-1", "Test", "u1", "Chrome", "Windows", "Desktop", "false", "14"),
            listOf("apiKey", "environment", "userId", "browser", "os", "device", "isAutomated", "osVersion").map { body[it]!!.jsonPrimitive.content })
        assertEquals(Runtime.getRuntime().availableProcessors(), body["cpuCores"]!!.jsonPrimitive.content.toInt())
        client.trackEvent("opened", "nav"); client.flush()
        // Events carry the token that createSession returned, and no second session post is made.
        assertEquals(token, field("event", "sessionToken"))
        assertEquals(1, sent("session").size)
    }

    @Test fun createSessionGivesNullOnRefusalOrTransportFailure() {
        // A blank apiKey gets a 400 from the collector, and a transport that throws counts the
        // same way. In both cases createSession gives null, and later tracking and flushing must
        // not throw.
        assertNull(AnalyticsClient(AnalyticsClientOptions("", baseUrl = stub.url)).createSession())
        val failing = object : HttpTransport { override fun postJson(url: String, jsonBody: String): TransportResponse = error("down") }
        val c = AnalyticsClient(AnalyticsClientOptions("k", baseUrl = stub.url), failing)
        assertNull(c.createSession())
        c.trackEvent("x"); c.flush()
    }

    @Test fun eachTrackCallPostsItsEndpointAndNothingAfterClose() {
        client.trackPageView("/map", title = "Map")
        client.trackPageTiming("/map", 1200)
        client.trackException(IllegalStateException("boom"))
        client.trackException("Custom", "msg", isHandled = false)
        client.trackRequest("GET", "/api/me", 200, 12.5)
        // An empty usage list posts nothing, which is why the external-usage endpoint has exactly
        // one body below.
        client.reportExternalUsage(emptyList())
        client.reportExternalUsage(listOf(ExternalCallReport("maps", 429, 80.0, Instant.parse("2026-01-02T03:04:05Z"), rateLimitRemaining = 0)))
        client.flush()
        assertEquals("Map", field("pageview", "title"))
        assertEquals("1200", field("pagetiming", "dwellMs"))
        val ex = sent("exception")
        assertEquals("IllegalStateException", ex[0]["type"]!!.jsonPrimitive.content)
        assertTrue(ex[0]["stackTrace"]!!.jsonPrimitive.content.contains("boom"))
        assertEquals("false", ex[1]["isHandled"]!!.jsonPrimitive.content)
        assertEquals("12.5", field("request", "durationMs"))
        val call = sent("external-usage").single()["calls"]!!.jsonArray.single().jsonObject
        assertEquals("2026-01-02T03:04:05Z", call["occurredAt"]!!.jsonPrimitive.content)
        // After close, tracking and flushing add nothing to what the collector holds.
        val before = stub.collected.size
        client.close()
        client.trackEvent("late"); client.flush()
        assertEquals(before, stub.collected.size)
    }

    @Test fun automationDetectorScores() {
        // An empty agent scores 70 and a script library's agent scores 90. A browser agent with
        // only a Host header scores 35, and one with an accept-language header is not flagged at
        // all.
        assertEquals(70, AutomationDetector.detect("").confidence)
        assertEquals(90, AutomationDetector.detect("python-requests/2.31").confidence)
        assertEquals(35, AutomationDetector.detect(chromeUa, mapOf("Host" to "x")).confidence)
        assertEquals(AutomationAssessment.NONE, AutomationDetector.detect(chromeUa, mapOf("accept-language" to "en")))
    }

    @Test fun spoofCheckerComparesFamilies() {
        // A claimed family that differs from the agent's is flagged, except for one the test
        // treats as sharing that agent string. An unrecognised family or no claim is not flagged.
        assertTrue(SpoofChecker.check("Firefox", chromeUa).mismatch)
        assertFalse(SpoofChecker.check("Brave", chromeUa).mismatch)
        assertFalse(SpoofChecker.check("NetSurf", chromeUa).mismatch)
        assertFalse(SpoofChecker.check(null, chromeUa).mismatch)
    }

    @Test fun clientIpResolves() {
        // The first entry of a comma list is used, trimmed and without its port, and a missing
        // header falls back to the remote address. Brackets and port are removed from an IPv6
        // entry, a bare IPv6 address is kept whole, and an overlong value is cut to 45 characters.
        assertEquals("203.0.113.5", ClientIp.resolve(" 203.0.113.5:8080 , 10.0.0.1", "10.0.0.2"))
        assertEquals("10.0.0.2", ClientIp.resolve(null, "10.0.0.2"))
        assertEquals("2001:db8::1", ClientIp.resolve("[2001:db8::1]:443"))
        assertEquals("2001:db8::1", ClientIp.resolve("2001:db8::1"))
        assertEquals(45, ClientIp.resolve("a".repeat(60))!!.length)
    }
}
