package com.example.kayaliott.utils

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.example.kayaliott.util.DebugLogger
import okhttp3.OkHttpClient

/**
 * ImageCacheManager - image cache configuration for Coil
 *
 * - Memory cache: 25% of available memory
 * - Disk cache: 250MB
 * - Server cache headers are ignored; caching is controlled by the client
 */
object ImageCacheManager {

    /**
     * Null until the first getImageLoader call; every later call returns this same instance.
     */
    private var imageLoader: ImageLoader? = null

    /**
     * Returns the lazily created, shared ImageLoader
     */
    fun getImageLoader(context: Context): ImageLoader {
        // The check and the assignment are not synchronized, so two threads arriving together
        // could each build a loader.
        if (imageLoader == null) {
            imageLoader = createImageLoader(context)
            // This log text is fixed and does not read back the sizes configured in
            // createImageLoader.
            DebugLogger.log("ImageCache", "Initialized with Memory: 50MB, Disk: 250MB, TTL: 7 days")
        }
        return imageLoader!!
    }

    /**
     * Builds the ImageLoader with the cache settings
     */
    private fun createImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            // Memory cache
            .memoryCache {
                // The limit is a fraction of the memory Coil treats as available, so the byte size
                // differs between devices.
                MemoryCache.Builder(context)
                    .maxSizePercent(0.25) // 25% of available memory
                    .build()
            }
            // Disk cache
            .diskCache {
                // The directory sits under cacheDir, so the system may delete its files when
                // storage runs low.
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache"))
                    .maxSizeBytes(250L * 1024 * 1024)  // 250MB disk cache
                    .build()
            }
            // Caching is controlled by the client
            .respectCacheHeaders(false)  // ignore the server's Cache-Control headers
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            // Custom OkHttpClient with timeouts
            .okHttpClient {
                // Timeouts are 30 seconds each for connecting and for reading.
                OkHttpClient.Builder()
                    .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
            }
            .build()
    }

    /**
     * Clears the memory and disk caches, if the loader was created
     */
    fun clearCache(context: Context) {
        // Does nothing if no loader has been created yet, so nothing is built just to be cleared.
        imageLoader?.let { loader ->
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            DebugLogger.log("ImageCache", "Cache cleared (memory + disk)")
        }
    }

    /**
     * Returns cache statistics (for debugging)
     */
    fun getCacheStats(context: Context): String {
        // Builds the loader if needed, so asking for stats can create the caches.
        val loader = getImageLoader(context)
        // Sizes fall back to zero when a cache is absent.
        val memorySize = loader.memoryCache?.size ?: 0
        val diskSize = loader.diskCache?.size ?: 0L
        val diskMaxSize = loader.diskCache?.maxSize ?: 0L

        // Integer division rounds down, so a cache under 1MB shows as 0MB.
        return """
            Image Cache Stats:
            - Memory: ${memorySize / 1024 / 1024}MB
            - Disk: ${diskSize / 1024 / 1024}MB / ${diskMaxSize / 1024 / 1024}MB
        """.trimIndent()
    }
}
