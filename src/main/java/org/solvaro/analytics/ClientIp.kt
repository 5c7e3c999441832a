package org.solvaro.analytics

/**
 * Resolves the originating client IP for a hit from an `X-Forwarded-For`
 * value, falling back to the remote address:
 *
 *  - Only the first non-empty entry of a comma-separated `X-Forwarded-For`
 *    list is used, never a later proxy hop.
 *  - The remote address is consulted only if the forwarded value yields no
 *    usable entry.
 */
object ClientIp {
    /** Longest value kept; longer results are truncated. */
    const val MAX_LENGTH = 45

    /**
     * @param forwardedFor the `X-Forwarded-For` header value, if any
     * @param remoteIp     the remote address, if any
     * @return the cleaned client IP (no port, no brackets, trimmed, capped to
     *         [MAX_LENGTH]), or null when neither source yields a usable value
     */
    fun resolve(forwardedFor: String?, remoteIp: String? = null): String? {
        // A non-empty forwarded entry wins even if it cleans to empty. For example, `""` yields
        // null without falling back to remoteIp.
        val raw = firstForwarded(forwardedFor)
            ?: remoteIp?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null

        // Quotes come off first so that a quoted "[::1]:80" still reaches the bracket branch.
        val cleaned = stripPort(unquote(raw.trim()))
        if (cleaned.isEmpty()) return null
        // Overlong values are cut, not rejected.
        return if (cleaned.length > MAX_LENGTH) cleaned.substring(0, MAX_LENGTH) else cleaned
    }

    /** First non-empty comma-separated entry of an `X-Forwarded-For` value, or null. */
    private fun firstForwarded(forwardedFor: String?): String? {
        if (forwardedFor.isNullOrBlank()) return null
        return forwardedFor.split(',')
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
    }

    /** Removes one pair of surrounding double quotes. */
    private fun unquote(s: String): String =
        if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1) else s

    /**
     * Strips a trailing port, handling bare IPv4 (`1.2.3.4:5678`), bracketed
     * IPv6 (`[2001:db8::1]:443`), and leaving plain IPv6 (`2001:db8::1`) intact
     * (a colon there is part of the address, not a port separator).
     */
    private fun stripPort(s: String): String {
        if (s.isEmpty()) return s
        if (s.startsWith('[')) {
            val end = s.indexOf(']')
            // Without a closing bracket, the value is returned unchanged, including its "[".
            return if (end > 0) s.substring(1, end) else s
        }
        val colonCount = s.count { it == ':' }
        return when {
            colonCount >= 2 -> s                  // bare IPv6 — keep whole address
            colonCount == 1 -> s.substring(0, s.indexOf(':')) // IPv4:port
            else -> s
        }
    }
}
