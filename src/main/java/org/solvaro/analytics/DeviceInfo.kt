/*
 * Builds a one-time snapshot of device attributes by reflection on an untyped context, so it runs
 * with or without Android classes on the classpath. collect reads the display metrics, the Build
 * model and the total memory separately, each inside its own try, so a failure in one only leaves
 * that attribute null. Whether a Build model was found decides if the result reports Android or
 * the JVM's os.name.
 */
package org.solvaro.analytics

import java.lang.management.ManagementFactory
import java.util.Locale
import java.util.TimeZone

/**
 * This device's static attributes for a session. Screen values come from an Android Context's
 * display metrics and its total memory from ActivityManager, read by reflection so the library
 * needs no Android classes; off Android the memory comes from the JVM's operating-system bean.
 */
internal object DeviceInfo {
    /**
     * Every field is nullable, so an attribute that could not be read is left null and does not
     * cause an error.
     */
    data class Info(
        val os: String? = null,
        val device: String? = null,
        val screenWidth: Int? = null,
        val screenHeight: Int? = null,
        val devicePixelRatio: Double? = null,
        val language: String? = null,
        val timezone: String? = null,
        val cpuCores: Int? = null,
        val deviceMemoryGb: Double? = null,
    )

    fun collect(appContext: Any?): Info {
        /**
         * A context without getResources or getDisplayMetrics, or any failing call, leaves metrics
         * null, and then every screen value is null.
         */
        val metrics = try {
            val res = appContext?.javaClass?.getMethod("getResources")?.invoke(appContext)
            res?.javaClass?.getMethod("getDisplayMetrics")?.invoke(res)
        } catch (_: Exception) { null }
        /**
         * Reads a public field of the metrics object as a Number and gives null instead of
         * throwing when the field is missing.
         */
        fun field(name: String) = try { metrics?.javaClass?.getField(name)?.get(metrics) as? Number } catch (_: Exception) { null }
        val model = try { Class.forName("android.os.Build").getField("MODEL").get(null) as? String } catch (_: Throwable) { null }
        val totalMem = try {
            // A null context makes the !! throw, and the catch below then falls back to the JVM
            // bean.
            val am = appContext!!.javaClass.getMethod("getSystemService", String::class.java).invoke(appContext, "activity")
            val mi = Class.forName("android.app.ActivityManager\$MemoryInfo").getConstructor().newInstance()
            am.javaClass.getMethod("getMemoryInfo", mi.javaClass).invoke(am, mi)
            mi.javaClass.getField("totalMem").get(mi) as? Long
        } catch (_: Throwable) {
            // Only the com.sun bean exposes the total memory size, so any other bean type gives
            // null.
            try { (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.totalMemorySize } catch (_: Throwable) { null }
        }
        /**
         * Zero or negative memory becomes null, and bytes become GiB: 8589934592 bytes / 1024³ =
         * 8.0.
         */
        return Info(
            os = if (model != null) "Android" else System.getProperty("os.name"),
            device = model ?: "Desktop",
            screenWidth = field("widthPixels")?.toInt(),
            screenHeight = field("heightPixels")?.toInt(),
            devicePixelRatio = field("density")?.toDouble(),
            language = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            deviceMemoryGb = totalMem?.takeIf { it > 0 }?.let { it / (1024.0 * 1024 * 1024) },
        )
    }
}
