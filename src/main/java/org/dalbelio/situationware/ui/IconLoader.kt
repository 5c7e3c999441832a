package org.dalbelio.situationware.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads an icon from a URL off the main thread, scales it to [SIZE_PX] square and caches it per URL.
 * Returns `null` when the icon cannot be loaded or decoded.
 */
object IconLoader {
    private val cache = ConcurrentHashMap<String, Drawable>()
    private const val SIZE_PX = 84

    suspend fun load(context: Context, url: String): Drawable? {
        cache[url]?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                URL(url).openStream().use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream) ?: return@withContext null
                    // The icon is forced square, ignoring aspect ratio.
                    val scaled = Bitmap.createScaledBitmap(bitmap, SIZE_PX, SIZE_PX, true)
                    BitmapDrawable(context.resources, scaled).also { cache[url] = it }
                }
            } catch (e: Exception) {
                // Failures cache nothing, so the URL is fetched again next time.
                null
            }
        }
    }
}
