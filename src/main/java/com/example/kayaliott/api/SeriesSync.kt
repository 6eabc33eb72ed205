/*
 * Loads one page of a provider's series category on the IO dispatcher and returns it as a Result.
 * A cache entry that isValid accepts is returned without any network call. Otherwise the page is
 * fetched with a blocking OkHttp call, and its raw JSON body is saved under the same key. On a
 * null body, a non-success status or any thrown exception, the entry is read with getCache,
 * without the validity check, and returned if it parses; only then does the failure surface.
 */
package com.example.kayaliott.api

import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.SeriesProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// Synchronous series loading; falls back to expired cache when the fetch fails
suspend fun ApiService.getSeriesSync(provider: SeriesProvider, categoryId: String, page: Int, limit: Int): Result<GeoSeriesListResponse> = withContext(Dispatchers.IO) {
    // The key covers provider, category, page and limit, so pages of different sizes never share one entry.
    val cacheKey = "series_${provider.code}_cat${categoryId}_p${page}_l${limit}"

    try {
        // Check cache first
        if (cacheManager.isCacheValid(cacheKey)) {
            cacheManager.getCache(cacheKey)?.let { cached ->
                try {
                    val series = gson.fromJson(cached, GeoSeriesListResponse::class.java)
                    println("ApiService: Using cached series for ${provider.name} category $categoryId (${series.series.size} series)")
                    // This return@withContext leaves the whole function and skips the fetch; a
                    // corrupt entry is only logged, and the code falls through to fetching.
                    return@withContext Result.success(series)
                } catch (e: Exception) {
                    println("ApiService: Cache corrupted for ${provider.name} category $categoryId: ${e.message}")
                }
            }
        }

        // Build URL for series category using configurable endpoint
        val baseUrl = buildProviderUrl(provider)
        val contentEndpoint = provider.endpoints.categorySeries
        // For example, endpoint "/series/{category_id}", categoryId "12", page 2 and limit 50 give
        // baseUrl + "/series/12?page=2&limit=50".
        val url = ("$baseUrl$contentEndpoint").replace("{category_id}", categoryId) + "?page=$page&limit=$limit"

        println("ApiService: Fetching series from ${provider.name} category $categoryId: $url")

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // use closes the response on every exit, including the early returns from the fallback
        // blocks inside it.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val json = response.body?.string()
                if (json != null) {
                    // Parsing comes before saveCache, so a body gson cannot parse throws to the
                    // outer catch and is never written to the cache.
                    val series = gson.fromJson(json, GeoSeriesListResponse::class.java)
                    cacheManager.saveCache(cacheKey, json)
                    println("ApiService: Successfully fetched ${series.series.size} series from ${provider.name}")
                    Result.success(series)
                } else {
                    println("ApiService: Empty response from ${provider.name}")
                    // Try to use expired cache
                    cacheManager.getCache(cacheKey)?.let { cached ->
                        try {
                            val series = gson.fromJson(cached, GeoSeriesListResponse::class.java)
                            println("ApiService: Using expired cache for ${provider.name} category $categoryId")
                            return@withContext Result.success(series)
                        } catch (e: Exception) {}
                    }
                    // The stored entry is missing or failed to parse; its parse error is
                    // swallowed, and this message is reported instead.
                    Result.failure(Exception("Empty response"))
                }
            } else {
                println("ApiService: Series fetch failed for ${provider.name} with HTTP ${response.code}")
                // Try to use expired cache on failure
                cacheManager.getCache(cacheKey)?.let { cached ->
                    try {
                        val series = gson.fromJson(cached, GeoSeriesListResponse::class.java)
                        println("ApiService: Using expired cache for ${provider.name} after HTTP error")
                        return@withContext Result.success(series)
                    } catch (e: Exception) {}
                }
                Result.failure(Exception("HTTP ${response.code}"))
            }
        }
    } catch (e: Exception) {
        println("ApiService: Exception fetching series from ${provider.name}: ${e.message}")
        // Try to use expired cache on error
        try {
            // Parsing inside this try keeps a corrupt entry from escaping the catch block, so the
            // original exception e is what fails.
            cacheManager.getCache(cacheKey)?.let { cached ->
                val series = gson.fromJson(cached, GeoSeriesListResponse::class.java)
                println("ApiService: Using expired cache for ${provider.name} after exception")
                return@withContext Result.success(series)
            }
        } catch (e2: Exception) {}
        Result.failure(e)
    }
}
