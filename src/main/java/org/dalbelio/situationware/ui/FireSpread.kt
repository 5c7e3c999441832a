package org.dalbelio.situationware.ui

import org.osmdroid.util.GeoPoint

/**
 * Wind-driven fire spread forecast: projects a fire line between two points downwind and
 * produces one polygon per time step.
 */
object FireSpread {
    data class Ring(val hour: Double, val polygon: List<GeoPoint>)

    private const val EARTH_KM = 6371.0

    fun normalize360(deg: Double): Double {
        var d = deg % 360.0
        // Kotlin's % keeps the dividend's sign, so -30 stays -30 and becomes 330. The result is
        // always in [0, 360).
        if (d < 0) d += 360.0
        return d
    }

    /** GeoPoint reached going [distKm] along [bearingDeg] from [origin] (great-circle). */
    fun destination(origin: GeoPoint, bearingDeg: Double, distKm: Double): GeoPoint {
        val ang = distKm / EARTH_KM
        val brng = Math.toRadians(bearingDeg)
        val lat1 = Math.toRadians(origin.latitude)
        val lon1 = Math.toRadians(origin.longitude)
        val lat2 = Math.asin(
            Math.sin(lat1) * Math.cos(ang) + Math.cos(lat1) * Math.sin(ang) * Math.cos(brng)
        )
        val lon2 = lon1 + Math.atan2(
            Math.sin(brng) * Math.sin(ang) * Math.cos(lat1),
            Math.cos(ang) - Math.sin(lat1) * Math.sin(lat2)
        )
        // Wraps longitude into [-180, 180). For example, 190 becomes (190 + 540) % 360 - 180 =
        // -170.
        val lon2Deg = ((Math.toDegrees(lon2) + 540) % 360) - 180
        return GeoPoint(Math.toDegrees(lat2), lon2Deg)
    }

    private fun haversineKm(a: GeoPoint, b: GeoPoint): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val la1 = Math.toRadians(a.latitude)
        val la2 = Math.toRadians(b.latitude)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(la1) * Math.cos(la2)
        return EARTH_KM * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }

    /**
     * Forecast rings for the fire line [start] -> [end]. Each ring is the polygon
     * start, end, end moved downwind, start moved downwind.
     *
     * @param windSpeed in [windUnit] ("mph" is converted to kph, anything else is taken as kph).
     * @param spreadDeg full opening angle in degrees (clamped to 0..90), split evenly on both sides of the wind.
     * @param hours forecast horizon (clamped to 0..48); @param intervalMin minutes between rings (at least 5).
     */
    fun predict(
        start: GeoPoint,
        end: GeoPoint,
        windDirDeg: Double,
        windSpeed: Double,
        windUnit: String,
        spreadDeg: Double,
        hours: Int,
        intervalMin: Int = 60
    ): List<Ring> {
        // The unit match is exact, so "MPH" is read as kph. 10 mph is 16.09 kph.
        val speedKph = if (windUnit == "mph") windSpeed * 1.609344 else windSpeed
        val spread = spreadDeg.coerceIn(0.0, 90.0)
        val windDir = normalize360(windDirDeg)
        val startBrng = normalize360(windDir - spread / 2)
        val endBrng = normalize360(windDir + spread / 2)
        val h = hours.coerceIn(0, 48).toDouble()
        // An interval of 60 gives 1.0 h steps. Anything below 5 is raised to 5.
        val stepH = intervalMin.coerceAtLeast(5) / 60.0
        val rings = ArrayList<Ring>()
        var t = stepH
        // The epsilon keeps the final step at exactly h despite accumulated rounding, e.g. three
        // steps of 1/3 h. When hours is 0, no rings are produced.
        while (t <= h + 1e-6) {
            // A negative speed counts as zero, so every ring collapses onto the fire line.
            val dist = speedKph.coerceAtLeast(0.0) * t
            var edgeDist = dist
            val point: GeoPoint
            if (spread > 0) {
                // Widen the flank distance by the gap between the downwind and flank projections.
                val mid = destination(start, windDir, dist)
                val flank = destination(start, startBrng, dist)
                // Flank points travel farther than the downwind distance. The extra distance is
                // the gap between the downwind and flank projections.
                edgeDist = dist + haversineKm(mid, flank)
                point = destination(start, startBrng, edgeDist)
            } else {
                point = destination(start, startBrng, dist)
            }
            // The end point uses the same widened distance, so both flanks advance equally.
            val calcEnd = destination(end, endBrng, edgeDist)
            rings.add(Ring(t, listOf(start, end, calcEnd, point)))
            t += stepH
        }
        return rings
    }
}
