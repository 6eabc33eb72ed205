/*
 * Loads the seasons and episodes of one series from one provider, using a cached JSON copy while
 * the cache reports it valid and otherwise fetching from the provider's episodes endpoint. It runs
 * on the IO dispatcher and follows a fixed order. First comes a fresh cache entry, then the
 * network with the raw body saved on success, then any cached copy on an empty body, HTTP error or
 * exception. Cache keys combine provider code and series id, so each series is cached separately.
 */
package com.example.kayaliott.api

import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.SeriesProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun ApiService.getSeriesEpisodesSync(provider: SeriesProvider, seriesId: Int): Result<GeoEpisodesResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // Check cache first
            val cacheKey = "episodes_${provider.code}_$seriesId"
            if (cacheManager.isCacheValid(cacheKey)) {
                cacheManager.getCache(cacheKey)?.let { cachedJson ->
                    try {
                        val response = gson.fromJson(cachedJson, GeoEpisodesResponse::class.java)
                        // The total only feeds the log: seasons holding 10 and 8 episodes report
                        // 18.
                        val episodeCount = response.seasons.sumOf { it.episodes.size }
                        println("ApiService: Using cached episodes for ${provider.name} series $seriesId ($episodeCount episodes)")
                        return@withContext Result.success(response)
                    } catch (e: Exception) {
                        println("ApiService: Cache corrupted for ${provider.name} series $seriesId: ${e.message}")
                        // Cache is corrupted, continue to fetch
                    }
                }
            }
            
            // Fetch from provider
            val url = (buildProviderUrl(provider) + provider.endpoints.seriesEpisodes)
                .replace("{series_id}", seriesId.toString())
            println("ApiService: Fetching episodes from ${provider.name} series $seriesId: $url")
                
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // The response is closed by use once the block returns, so the body string must be
            // read inside it.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()?.let { jsonString ->
                        val episodesResponse = gson.fromJson(jsonString, GeoEpisodesResponse::class.java)
                        
                        // Save to cache with provider key
                        cacheManager.saveCache(cacheKey, jsonString)
                        
                        val episodeCount = episodesResponse.seasons.sumOf { it.episodes.size }
                        println("ApiService: Successfully fetched $episodeCount episodes from ${provider.name}")
                        Result.success(episodesResponse)
                    } ?: run {
                        println("ApiService: Empty response from ${provider.name}")
                        // Try cache fallback
                        cacheManager.getCache(cacheKey)?.let { cachedJson ->
                            try {
                                val fallbackResponse = gson.fromJson(cachedJson, GeoEpisodesResponse::class.java)
                                println("ApiService: Using expired cache for ${provider.name} series $seriesId")
                                return@use Result.success(fallbackResponse)
                            } catch (e: Exception) {
                                // Cache corrupted
                            }
                        }
                        Result.failure(Exception("Empty response"))
                    }
                } else {
                    println("ApiService: Episodes fetch failed for ${provider.name} with HTTP ${response.code}")
                    // Try cache fallback
                    cacheManager.getCache(cacheKey)?.let { cachedJson ->
                        try {
                            val fallbackResponse = gson.fromJson(cachedJson, GeoEpisodesResponse::class.java)
                            println("ApiService: Using expired cache for ${provider.name} after HTTP error")
                            return@use Result.success(fallbackResponse)
                        } catch (e: Exception) {
                            // Cache corrupted
                        }
                    }
                    // Both a missing cache entry and one that fails to parse end here, with the
                    // status code as the message.
                    Result.failure(Exception("HTTP ${response.code}"))
                }
            }
        } catch (e: Exception) {
            println("ApiService: Exception fetching episodes from ${provider.name}: ${e.message}")
            // Try cache fallback after any exception
            try {
                // Rebuilt with the identical format because the earlier key is out of scope in
                // this catch block.
                val cacheKey = "episodes_${provider.code}_$seriesId"
                cacheManager.getCache(cacheKey)?.let { cachedJson ->
                    val cachedResponse = gson.fromJson(cachedJson, GeoEpisodesResponse::class.java)
                    println("ApiService: Using expired cache for ${provider.name} after exception")
                    return@withContext Result.success(cachedResponse)
                }
            } catch (cacheException: Exception) {
                // Cache also corrupted
            }
            // IO errors, an invalid URL rejected by the request builder, and unparseable network
            // JSON all arrive here and keep their original exception.
            Result.failure(e)
        }
    }
}
