/*
 * Stores string payloads in a private SharedPreferences file, each wrapped with a save timestamp
 * and a time-to-live and serialized to JSON by Gson. saveCache writes an entry, and getCache,
 * isCacheValid, getCacheAge and getTimeUntilExpiry each re-read and parse the stored JSON on every
 * call. getCache also deletes entries that are expired or fail to parse. getCategoryKey and
 * getContentKey build the string keys from a type and an optional category id. Writes use apply,
 * so they reach disk asynchronously.
 */
package com.example.kayaliott.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

class CacheManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val CACHE_PREFS = "content_cache"
        // Default TTL used when saveCache gets no ttl argument: 4 hours is 14,400,000 ms.
        private val CACHE_TTL_MS = TimeUnit.HOURS.toMillis(4) // 4 hours default TTL
    }

    /**
     * Stored per key as one JSON object; timestamp is wall-clock millis at save time, so expiry is
     * timestamp plus ttl_ms.
     */
    private data class CacheEntry(
        val data: String,
        val timestamp: Long,
        val ttl_ms: Long
    )

    /**
     * Save data to cache with current timestamp
     */
    fun saveCache(key: String, data: String, ttl: Long = CACHE_TTL_MS) {
        val entry = CacheEntry(
            data = data,
            timestamp = System.currentTimeMillis(),
            ttl_ms = ttl
        )

        val cacheData = gson.toJson(entry)
        prefs.edit()
            .putString(key, cacheData)
            .apply()
    }

    /**
     * Get cached data if valid
     */
    fun getCache(key: String): String? {
        // A missing key returns null without touching storage.
        val cacheJson = prefs.getString(key, null) ?: return null

        return try {
            val entry = gson.fromJson(cacheJson, CacheEntry::class.java)
            if (isCacheEntryValid(entry)) {
                entry.data
            } else {
                // Expired entries are removed lazily here on read; isCacheValid only reports and
                // never removes.
                clearCache(key)
                null
            }
        } catch (e: Exception) {
            clearCache(key)
            null
        }
    }

    /**
     * Check if cache is valid based on TTL
     */
    fun isCacheValid(key: String): Boolean {
        val cacheJson = prefs.getString(key, null) ?: return false

        return try {
            val entry = gson.fromJson(cacheJson, CacheEntry::class.java)
            isCacheEntryValid(entry)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Private method to validate cache entry
     */
    private fun isCacheEntryValid(entry: CacheEntry): Boolean {
        val currentTime = System.currentTimeMillis()
        val expiryTime = entry.timestamp + entry.ttl_ms
        // Strict less-than: an entry saved at 1,000 with ttl 500 is valid at 1,499 and expired at
        // 1,500. A zero or negative ttl makes the entry expired immediately.
        return currentTime < expiryTime
    }

    /**
     * Get cache age in milliseconds
     */
    fun getCacheAge(key: String): Long? {
        val cacheJson = prefs.getString(key, null) ?: return null

        return try {
            val entry = gson.fromJson(cacheJson, CacheEntry::class.java)
            // Age is computed even for expired entries, and a wall clock moved backward can make
            // it negative.
            System.currentTimeMillis() - entry.timestamp
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get time until cache expires in milliseconds
     */
    fun getTimeUntilExpiry(key: String): Long? {
        val cacheJson = prefs.getString(key, null) ?: return null

        return try {
            val entry = gson.fromJson(cacheJson, CacheEntry::class.java)
            val expiryTime = entry.timestamp + entry.ttl_ms
            val timeUntilExpiry = expiryTime - System.currentTimeMillis()
            // Returns null when the entry has already expired, including exactly at expiry, as
            // well as when the key is missing or unparsable.
            if (timeUntilExpiry > 0) timeUntilExpiry else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Clear specific cache entry
     */
    fun clearCache(key: String) {
        prefs.edit()
            .remove(key)
            .apply()
    }

    /**
     * Clear all cache entries
     */
    fun clearAllCaches() {
        // Removes every key in this preferences file, not only keys built by the helpers below.
        prefs.edit().clear().apply()
    }

    /**
     * Get all cache keys
     */
    fun getAllCacheKeys(): Set<String> {
        return prefs.all.keys
    }

    /**
     * Get cache statistics
     */
    fun getCacheStats(): Map<String, Any> {
        val allKeys = getAllCacheKeys()
        // Each key is parsed twice, once per filter, and keys holding unparsable data count as
        // expired; cache_keys lists only the valid ones.
        val validCaches = allKeys.filter { isCacheValid(it) }
        val expiredCaches = allKeys.filter { !isCacheValid(it) }

        return mapOf(
            "total_caches" to allKeys.size,
            "valid_caches" to validCaches.size,
            "expired_caches" to expiredCaches.size,
            "cache_keys" to validCaches.toList()
        )
    }

    /**
     * Generate cache key for categories
     */
    fun getCategoryKey(type: String): String {
        return "categories_$type"
    }

    /**
     * Generate cache key for content with filters
     */
    fun getContentKey(type: String, categoryId: String?): String {
        // For example, type "video" with a null category gives "content_video_all", while category
        // "12" gives "content_video_12".
        return if (categoryId != null) {
            "content_${type}_${categoryId}"
        } else {
            "content_${type}_all"
        }
    }
}
