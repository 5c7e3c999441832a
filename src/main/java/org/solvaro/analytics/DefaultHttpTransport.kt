/*
 * Sends a JSON string as a UTF-8 POST body and returns the HTTP status code together with the
 * response text, whatever the status.
 */
package org.solvaro.analytics

import java.net.HttpURLConnection
import java.net.URL

/**
 * HttpTransport backed by the JDK's built-in HttpURLConnection, applying
 * [timeoutMs] as both the connect and the read timeout.
 */
class DefaultHttpTransport(
    private val timeoutMs: Int = 5000,
) : HttpTransport {

    override fun postJson(url: String, jsonBody: String): TransportResponse {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        try {
            conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null, so the safe calls below
            // turn that case into an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return TransportResponse(code, body)
        } finally {
            conn.disconnect()
        }
    }
}
