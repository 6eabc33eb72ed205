/*
 * Loads the series category list for one provider, preferring a cached JSON copy while the cache
 * manager reports it valid and otherwise requesting it over HTTP on the IO dispatcher. On success
 * the raw body is stored under a per-provider key and parsed again with the shared gson instance
 * on every later read. Every failure becomes a Result instead of a thrown exception. An empty
 * body, a non-success HTTP status or any exception first tries whatever cached copy exists, and
 * only then returns a failure.
 */
package com.example.kayaliott.api

import com.example.kayaliott.models.SeriesCategoriesResponse
import com.example.kayaliott.models.SeriesProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun ApiService.getSeriesCategoriesSync(provider: SeriesProvider): Result<SeriesCategoriesResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // Check cache first
            val cacheKey = "series_categories_${provider.code}"
            // A valid entry is returned at once. An expired or absent one falls through to the
            // network, yet the same key is read again later as a fallback on failure.
            if (cacheManager.isCacheValid(cacheKey)) {
                cacheManager.getCache(cacheKey)?.let { cachedJson ->
                    try {
                        val response = gson.fromJson(cachedJson, SeriesCategoriesResponse::class.java)
                        println("ApiService: Using cached categories for ${provider.name} (${response.categories.size} categories)")
                        return@withContext Result.success(response)
                    } catch (e: Exception) {
                        println("ApiService: Cache corrupted for ${provider.name}: ${e.message}")
                        // Cache is corrupted, continue to fetch
                    }
                }
            }
            
            // Fetch from provider
            val url = buildProviderUrl(provider) + provider.endpoints.categories
            println("ApiService: Fetching categories from ${provider.name}: $url")
                
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // use closes the response on every path, including the early return@use values below,
            // which become the value of the whole block.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Parsing happens before saving, so a body that gson cannot read throws to the
                    // outer catch and is never written to the cache.
                    response.body?.string()?.let { jsonString ->
                        val categoriesResponse = gson.fromJson(jsonString, SeriesCategoriesResponse::class.java)
                        
                        // Save to cache with provider key
                        cacheManager.saveCache(cacheKey, jsonString)
                        
                        println("ApiService: Successfully fetched ${categoriesResponse.categories.size} categories from ${provider.name}")
                        Result.success(categoriesResponse)
                    } ?: run {
                        // Reached when the body or its string is null. The cache is read here
                        // without the validity check, so an expired entry can still be served.
                        println("ApiService: Empty response from ${provider.name}")
                        // Try cache fallback
                        cacheManager.getCache(cacheKey)?.let { cachedJson ->
                            try {
                                val fallbackResponse = gson.fromJson(cachedJson, SeriesCategoriesResponse::class.java)
                                println("ApiService: Using expired cache for ${provider.name} (${fallbackResponse.categories.size} categories)")
                                return@use Result.success(fallbackResponse)
                            } catch (e: Exception) {
                                // Cache corrupted
                            }
                        }
                        Result.failure(Exception("Empty response"))
                    }
                } else {
                    println("ApiService: Categories fetch failed for ${provider.name} with HTTP ${response.code}")
                    // Try cache fallback
                    cacheManager.getCache(cacheKey)?.let { cachedJson ->
                        try {
                            val fallbackResponse = gson.fromJson(cachedJson, SeriesCategoriesResponse::class.java)
                            println("ApiService: Using expired cache for ${provider.name} after HTTP error (${fallbackResponse.categories.size} categories)")
                            return@use Result.success(fallbackResponse)
                        } catch (e: Exception) {
                            // Cache corrupted
                        }
                    }
                    Result.failure(Exception("HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            println("ApiService: Exception fetching categories from ${provider.name}: ${e.message}")
            // Try cache fallback after any exception
            try {
                // The key is rebuilt because the earlier one is scoped to the try block, and both
                // places must keep the same format.
                val cacheKey = "series_categories_${provider.code}"
                cacheManager.getCache(cacheKey)?.let { cachedJson ->
                    val cachedResponse = gson.fromJson(cachedJson, SeriesCategoriesResponse::class.java)
                    println("ApiService: Using expired cache for ${provider.name} after exception (${cachedResponse.categories.size} categories)")
                    return@withContext Result.success(cachedResponse)
                }
            } catch (cacheException: Exception) {
                // Cache also corrupted
            }
            // When no usable cached copy exists, the original exception is returned, not any cache
            // parsing error.
            Result.failure(e)
        }
    }
}
