/*
 * Wraps the app's calls to its content backend with OkHttp and keeps the login session in one
 * private SharedPreferences file. Catalogue calls go through makeAuthenticatedRequest, which may
 * refresh the access token first, sends a Bearer header, and on a 401 refreshes and retries once.
 * Results come back through Result callbacks, usually on OkHttp worker threads. Content first
 * pages, category lists and geo series data are served from CacheManager when it reports the key
 * valid, and are written back after a successful fetch. Base URLs are read from
 * RouteConnectionManager on each call, and stream URLs are built locally from those bases plus the
 * stored, URL-encoded username and password.
 */
package com.example.kayaliott.api

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.DevicesResponse
import com.example.kayaliott.models.EnhancedLoginResponse
import com.example.kayaliott.models.EnhancedUserInfo
import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.GeoSeriesCategoriesResponse
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.LoginHistoryResponse
import com.example.kayaliott.models.LoginResponse
import com.example.kayaliott.models.MovieMetadataResponse
import com.example.kayaliott.models.ProvidersHealthResponse
import com.example.kayaliott.models.RefreshTokenResponse
import com.example.kayaliott.models.RegistryResponse
import com.example.kayaliott.models.RevokeDeviceResponse
import com.example.kayaliott.models.SearchResponse
import com.example.kayaliott.models.SeriesCategoriesResponse
import com.example.kayaliott.models.SeriesProvider
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.CacheManager
import com.example.kayaliott.utils.ImageCacheManager
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Each instance builds its own OkHttp client, Gson, CacheManager and LiveChannelRoutingManager.
 * Session state is read from the preferences file named by PREFS_NAME, so tokens saved through one
 * instance are visible to any other instance built from the same app Context.
 */
class ApiService(private val context: Context) {
    /**
     * Connect attempts give up after 10 seconds and each socket read after 30. These limits apply
     * to every call in the class, including the blocking execute() calls in the suspend methods.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    internal val gson = Gson()
    /**
     * Session state lives here under the keys access_token, refresh_token, token_expiry, username,
     * password, device_id, enhanced_user_info, remember_me and remembered_username. logout clears
     * the whole file and writes back only the remembered username.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    internal val cacheManager = CacheManager(context)

    /**
     * Every method asks this manager for its base URL at call time rather than storing one, so a
     * route change applies from the next request onward.
     */
    private val routeManager = RouteConnectionManager.getInstance(context)


    /**
     * Used by the init block below and by getWorkingLiveStreamUrl.
     */
    private val liveRoutingManager = LiveChannelRoutingManager(context)

    /**
     * Runs on every construction of ApiService, not once per process, so each new instance
     * discards the live routing cache through its own manager.
     */
    init {
        // Clear routing cache when app starts
        liveRoutingManager.clearCache()
        android.util.Log.d("ApiService", "Routing cache cleared on app launch")
    }

    companion object {
        /**
         * Changing this name makes existing tokens, device IDs and remembered usernames
         * unreachable, because every read and write goes through this one file.
         */
        private const val PREFS_NAME = "iptv_auth"
    }

    /**
     * Posts the credentials as JSON along with a persistent device_id and device details. On a
     * success response it stores both tokens, the computed expiry and the credentials through
     * saveTokens before calling back. Every path ends in exactly one callback invocation.
     */
    fun login(username: String, password: String, callback: (Result<LoginResponse>) -> Unit) {
        val deviceId = getDeviceId()

        val requestBody = mapOf(
            "username" to username,
            "password" to password,
            "device_id" to deviceId,
            "device_info" to mapOf(
                "model" to android.os.Build.MODEL,
                "os" to "Android ${android.os.Build.VERSION.RELEASE}",
                "app_version" to "1.0.0"
            )
        )

        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        // The login endpoint is called without an Authorization header and takes no part in the
        // refresh logic.
        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/auth/login")
            .post(body)
            .build()

        // enqueue returns at once, and the callback runs later on an OkHttp dispatcher thread, so
        // callers must switch threads before touching UI.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return after a
                // non-2xx status.
                response.use {
                    // For an HTTP error only the status code is reported, for example "Login
                    // failed: 401"; the body is not read for a message.
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Login failed: ${it.code}")))
                        return
                    }

                    try {
                        // A null body makes Gson return null, and reading success then throws; the
                        // catch below turns that into a failure.
                        val responseBody = it.body?.string()
                        val loginResponse = gson.fromJson(responseBody, LoginResponse::class.java)

                        if (loginResponse.success) {
                            // If success is true but a token is missing, the !! throws before
                            // saveTokens runs, so no half-updated session is stored.
                            val accessToken = loginResponse.access_token!!
                            val refreshToken = loginResponse.refresh_token!!
                            // expires_in is in seconds. When it is absent, 14400 is used, which
                            // saveTokens turns into an expiry of now plus 14,400,000 ms.
                            saveTokens(accessToken, refreshToken, loginResponse.expires_in ?: 14400, username, password)
                            callback(Result.success(loginResponse))
                        } else {
                            callback(Result.failure(Exception(loginResponse.error ?: "Login failed")))
                        }
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

       /**
        * Only page 1 is cached. Its key is the content key for "live" and the category, followed
        * by the page size (for example "_30"), so first pages fetched with limits of 30 and 50 are
        * stored separately. A cache hit calls back synchronously on the caller's thread; a network
        * result arrives on an OkHttp thread.
        */
       fun getLiveChannels(page: Int = 1, limit: Int = 30, categoryId: String? = null, forceRefresh: Boolean = false, callback: (Result<ContentResponse>) -> Unit) {
        // Check cache for first page if not forcing refresh; the page size is part of the key
        val cacheKey = cacheManager.getContentKey("live", categoryId) + "_$limit"
        // forceRefresh skips only the read. The successful network result still overwrites the
        // entry.
        if (page == 1 && !forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, ContentResponse::class.java)
                    callback(Result.success(response))
                    // Returning here means a valid, parseable cache entry causes no network
                    // request at all.
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = buildString {
            // categoryId is appended without encoding, unlike the search query, so it must already
            // be safe to use in a query string.
            append("${routeManager.getApiBaseUrl()}/api/v1/content/live/streams?page=$page&limit=$limit")
            categoryId?.let { append("&category_id=$it") }
        }

        // Because this goes through makeAuthenticatedRequest, a nearly expired token is refreshed
        // first, and a 401 gets one refresh-and-retry.
        makeAuthenticatedRequest(url, ContentResponse::class.java) { result ->
            // Save to cache for first page
            if (result.isSuccess && page == 1) {
                val response = result.getOrNull()
                val json = gson.toJson(response)
                cacheManager.saveCache(cacheKey, json)
            }
            callback(result)
        }
    }

       /**
        * Follows the same cache-then-network flow as getLiveChannels. The key holds only the type
        * and category, so first pages fetched with different limit values share one entry.
        */
       fun getMovies(page: Int = 1, limit: Int = 30, categoryId: String? = null, includeValidation: Boolean = true, forceRefresh: Boolean = false, callback: (Result<ContentResponse>) -> Unit) {
        // Check cache for first page if not forcing refresh
        val cacheKey = cacheManager.getContentKey("movies", categoryId)
        if (page == 1 && !forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, ContentResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = buildString {
            append("${routeManager.getApiBaseUrl()}/api/v1/content/movies?page=$page&limit=$limit")
            categoryId?.let { append("&category_id=$it") }
            // include_validation is sent only when true; passing false leaves the parameter out
            // rather than sending false.
            if (includeValidation) append("&include_validation=true")
        }

        makeAuthenticatedRequest(url, ContentResponse::class.java) { result ->
            // Save to cache for first page
            if (result.isSuccess && page == 1) {
                val response = result.getOrNull()
                val json = gson.toJson(response)
                cacheManager.saveCache(cacheKey, json)
            }
            callback(result)
        }
    }
      /**
       * Mirrors getMovies against the series endpoint. The first-page cache is keyed by type and
       * category only.
       */
      fun getSeries(page: Int = 1, limit: Int = 30, categoryId: String? = null, includeValidation: Boolean = true, forceRefresh: Boolean = false, callback: (Result<ContentResponse>) -> Unit) {
        // Check cache for first page if not forcing refresh
        val cacheKey = cacheManager.getContentKey("series", categoryId)
        if (page == 1 && !forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, ContentResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = buildString {
            append("${routeManager.getApiBaseUrl()}/api/v1/content/series?page=$page&limit=$limit")
            categoryId?.let { append("&category_id=$it") }
            if (includeValidation) append("&include_validation=true")
        }

        makeAuthenticatedRequest(url, ContentResponse::class.java) { result ->
            // Save to cache for first page
            if (result.isSuccess && page == 1) {
                val response = result.getOrNull()
                val json = gson.toJson(response)
                cacheManager.saveCache(cacheKey, json)
            }
            callback(result)
        }
    }
       /**
        * Results are never cached. URLEncoder form-encodes the query, so a space becomes "+" and
        * "a&b" becomes "a%26b", which keeps the whole text inside the q parameter.
        */
       fun search(query: String, includeValidation: Boolean = true, callback: (Result<SearchResponse>) -> Unit) {
        val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
        val url = buildString {
            append("${routeManager.getApiBaseUrl()}/api/v1/search?q=$encodedQuery")
            if (includeValidation) append("&include_validation=true")
        }

        makeAuthenticatedRequest(url, SearchResponse::class.java, callback)
    }
   
    /**
     * Category lists are cached whole, with no paging. A forced refresh still rewrites the entry
     * on success.
     */
    fun getLiveCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        // Check cache if not forcing refresh
        val cacheKey = cacheManager.getCategoryKey("live")
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/live/categories"
        makeAuthenticatedRequest(url, CategoriesResponse::class.java) { result ->
            // Save to cache on success
            if (result.isSuccess) {
                val response = result.getOrNull()
                val json = gson.toJson(response)
                cacheManager.saveCache(cacheKey, json)
            }
            callback(result)
        }
    }
   
    /**
     * Same flow as getLiveCategories, against the movies category endpoint and its own category
     * key.
     */
    fun getMovieCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        // Check cache if not forcing refresh
        val cacheKey = cacheManager.getCategoryKey("movies")
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/movies/categories"
        makeAuthenticatedRequest(url, CategoriesResponse::class.java) { result ->
            // Save to cache on success
            if (result.isSuccess) {
                val response = result.getOrNull()
                val json = gson.toJson(response)
                cacheManager.saveCache(cacheKey, json)
            }
            callback(result)
        }
    }
   
    /**
     * Same flow as getLiveCategories, against the series category endpoint.
     */
    fun getSeriesCategories(forceRefresh: Boolean = false, callback: (Result<CategoriesResponse>) -> Unit) {
        // Check cache if not forcing refresh
        val cacheKey = cacheManager.getCategoryKey("series")
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, CategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/series/categories"
        makeAuthenticatedRequest(url, CategoriesResponse::class.java) { result ->
            // Save to cache on success
            if (result.isSuccess) {
                val response = result.getOrNull()
                val json = gson.toJson(response)
                cacheManager.saveCache(cacheKey, json)
            }
            callback(result)
        }
    }

    /**
     * Sends a plain GET to the geo series base URL with no Authorization header, so it neither
     * refreshes tokens nor retries on 401. The fixed key enhanced_series_categories holds a single
     * copy.
     */
    fun getEnhancedSeriesCategories(forceRefresh: Boolean = false, callback: (Result<GeoSeriesCategoriesResponse>) -> Unit) {
        // Check cache if not forcing refresh
        val cacheKey = "enhanced_series_categories"
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, GeoSeriesCategoriesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        // Geo series service (no auth header)
        val url = "${routeManager.getGeoSeriesBaseUrl()}/api/categories"

        val request = Request.Builder().url(url).get().build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Failed to fetch series categories: ${it.code}")))
                        return
                    }

                    try {
                        // The cache is written before the callback runs, so a follow-up call
                        // without forceRefresh can be answered from the stored copy.
                        val result = gson.fromJson(it.body?.string(), GeoSeriesCategoriesResponse::class.java)
                        val resultJson = gson.toJson(result)
                        cacheManager.saveCache(cacheKey, resultJson)
                        callback(Result.success(result))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Each page is cached separately; for example, category 12 page 2 is stored under
     * enhanced_series_cat_12_p2. limit is not part of the key, so fetches of the same page with
     * different limits overwrite one slot.
     */
    fun getEnhancedSeries(categoryId: String, page: Int = 1, limit: Int = 50, forceRefresh: Boolean = false, callback: (Result<GeoSeriesListResponse>) -> Unit) {
        // Check cache if not forcing refresh
        val cacheKey = "enhanced_series_cat_${categoryId}_p${page}"
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, GeoSeriesListResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        // categoryId goes into the path without encoding.
        val url = "${routeManager.getGeoSeriesBaseUrl()}/api/category/$categoryId/series?page=$page&limit=$limit"

        val request = Request.Builder().url(url).get().build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Failed to fetch series: ${it.code}")))
                        return
                    }

                    try {
                        // A parse error jumps to the catch before saveCache runs, so an
                        // unparseable response is never stored.
                        val result = gson.fromJson(it.body?.string(), GeoSeriesListResponse::class.java)
                        val resultJson = gson.toJson(result)
                        cacheManager.saveCache(cacheKey, resultJson)
                        callback(Result.success(result))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Episodes are cached per series, for example series 42 under series_episodes_42. They come
     * from the geo series service without an auth header.
     */
    fun getSeriesEpisodes(seriesId: Int, forceRefresh: Boolean = false, callback: (Result<GeoEpisodesResponse>) -> Unit) {
        // Check cache if not forcing refresh
        val cacheKey = "series_episodes_$seriesId"
        if (!forceRefresh && cacheManager.isCacheValid(cacheKey)) {
            val cached = cacheManager.getCache(cacheKey)
            if (cached != null) {
                try {
                    val response = gson.fromJson(cached, GeoEpisodesResponse::class.java)
                    callback(Result.success(response))
                    return
                } catch (e: Exception) {
                    // Cache read failed, continue with network request
                }
            }
        }

        val url = "${routeManager.getGeoSeriesBaseUrl()}/api/series/$seriesId/episodes"

        val request = Request.Builder().url(url).get().build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Failed to fetch episodes: ${it.code}")))
                        return
                    }

                    try {
                        val result = gson.fromJson(it.body?.string(), GeoEpisodesResponse::class.java)
                        val resultJson = gson.toJson(result)
                        cacheManager.saveCache(cacheKey, resultJson)
                        callback(Result.success(result))
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Build playable episode stream URL from stream_url_template
     * @param streamUrlTemplate The stream_url_template from the API, containing {username} and {password} placeholders
     * @return Full URL with the stored credentials filled in
     */
    fun getEpisodeStreamUrl(streamUrlTemplate: String): String? {
        // Uri.encode escapes reserved characters, so a password like "p@ss/1" becomes "p%40ss%2F1"
        // and cannot split the path. Missing credentials become empty strings. Every occurrence of
        // each placeholder is replaced, and a template without placeholders is returned unchanged.
        val username = Uri.encode(getUsername() ?: "")
        val password = Uri.encode(getPassword() ?: "")

        // Replace placeholders in the template
        return streamUrlTemplate
            .replace("{username}", username)
            .replace("{password}", password)
    }

    /**
     * Fallback: Build streaming URL from episode ID and stream server
     * Format: <streaming base>/series/username/password/episodeId.container_extension
     */
    fun getEpisodeStreamUrlFallback(episodeId: String, containerExtension: String = "mp4"): String {
        // Example: for base B, user "a", password "b", episode "77" and the default extension, the
        // result is B/series/a/b/77.mp4.
        val username = Uri.encode(getUsername() ?: "")
        val password = Uri.encode(getPassword() ?: "")
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/series/$username/$password/$episodeId.$containerExtension"
    }

    /**
     * Get the episode streaming URL
     * Format: <streaming base>/series/username/password/episodeId.mp4
     */
    fun getEpisodeHlsUrl(episodeId: String): String {
        // HLS disabled - return standard MP4 streaming URL
        val username = Uri.encode(getUsername() ?: "")
        val password = Uri.encode(getPassword() ?: "")
        val baseUrl = routeManager.getStreamingBaseUrl()
        // Uses the same layout as getEpisodeStreamUrlFallback with the extension fixed to mp4, so
        // the two return identical URLs when that extension is "mp4".
        return "$baseUrl/series/$username/$password/$episodeId.mp4"
    }

    /**
     * Fetch series providers using synchronous-style coroutine
     */
    suspend fun fetchSeriesProvidersSync(): Result<RegistryResponse> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because execute() blocks. The order is: a valid cache entry, then
        // the network, then, on an HTTP error or exception, whatever getCache still returns. A
        // failure is returned only when all of these fail.
        try {
            // Check cache first
            val cacheKey = "series_providers_registry"
            if (cacheManager.isCacheValid(cacheKey)) {
                val cached = cacheManager.getCache(cacheKey)
                if (cached != null) {
                    try {
                        val response = gson.fromJson(cached, RegistryResponse::class.java)
                        println("ApiService: Using cached providers (${response.providers.size} providers)")
                        return@withContext Result.success(response)
                    } catch (e: Exception) {
                        // Cache read failed
                        println("ApiService: Cache corrupted, fetching from network: ${e.message}")
                    }
                }
            }
            
            // Fetch from registry (no auth header)
            val url = "${routeManager.getSeriesRegistryUrl()}/api/providers"
            println("ApiService: Fetching providers from registry: $url")
            
            val request = Request.Builder().url(url).get().build()
            
            // execute() blocks this IO thread until the response headers arrive, bounded by the
            // client's connect and read timeouts.
            val response = client.newCall(request).execute()
            
            response.use {
                if (it.isSuccessful) {
                    val json = it.body?.string()
                    if (json != null) {
                        // Unlike the callback methods, this caches the raw body rather than a
                        // re-serialised object. It is saved only after parsing succeeds, because a
                        // parse error jumps to the outer catch first.
                        val result = gson.fromJson(json, RegistryResponse::class.java)
                        // Cache the response for future use
                        cacheManager.saveCache(cacheKey, json)
                        println("ApiService: Successfully fetched ${result.providers.size} providers from registry")
                        return@withContext Result.success(result)
                    } else {
                        println("ApiService: Empty response body from registry")
                        return@withContext Result.failure(Exception("Empty response"))
                    }
                } else {
                    println("ApiService: Registry fetch failed with HTTP ${it.code}")
                    // Try to use cached data even if fetch failed (offline mode)
                    val cached = cacheManager.getCache(cacheKey)
                    // This read skips the isCacheValid check that gated the first lookup, so a
                    // stored entry is used however isCacheValid would judge it.
                    if (cached != null) {
                        try {
                            val cachedResult = gson.fromJson(cached, RegistryResponse::class.java)
                            println("ApiService: Using expired cache as fallback (${cachedResult.providers.size} providers)")
                            return@withContext Result.success(cachedResult)
                        } catch (e: Exception) {
                            // Cached data corrupted
                        }
                    }
                    // Reached only when no usable cache entry exists. The message carries just the
                    // status, for example "HTTP 503".
                    return@withContext Result.failure(Exception("HTTP ${it.code}"))
                }
            }
        } catch (e: Exception) {
            println("ApiService: Registry fetch exception: ${e.message}")
            // Try to use cached data even if exception (offline mode)
            try {
                // The key is repeated as a literal because cacheKey is declared inside the try
                // block. Both spellings must change together.
                val expiredCache = cacheManager.getCache("series_providers_registry")
                if (expiredCache != null) {
                    val fallback = gson.fromJson(expiredCache, RegistryResponse::class.java)
                    println("ApiService: Using expired cache after exception (${fallback.providers.size} providers)")
                    return@withContext Result.success(fallback)
                }
            } catch (ex: Exception) {
                // Ignore
            }
            // The caller receives the original exception, not any error raised while trying the
            // fallback.
            Result.failure(e)
        }
    }
    
    /**
     * Fetch health status of all providers from registry
     */
    suspend fun fetchProvidersHealthSync(): Result<ProvidersHealthResponse> = withContext(Dispatchers.IO) {
        // No cache and no fallback: each call makes one blocking GET on Dispatchers.IO, and any
        // network or parsing exception becomes a failure.
        try {
            // Fetch from registry health endpoint (no auth header)
            val url = "${routeManager.getSeriesRegistryUrl()}/api/providers/health"
            println("ApiService: Checking providers health: $url")
            
            val request = Request.Builder().url(url).get().build()
            
            val response = client.newCall(request).execute()
            
            response.use {
                if (it.isSuccessful) {
                    val json = it.body?.string()
                    // A null body makes Gson return null, and the field access in the log line
                    // then throws into the catch below.
                    val result = gson.fromJson(json, ProvidersHealthResponse::class.java)
                    println("ApiService: Health check: ${result.healthyProviders}/${result.totalProviders} providers healthy")
                    return@withContext Result.success(result)
                } else {
                    println("ApiService: Health check failed with HTTP ${it.code}")
                    return@withContext Result.failure(Exception("HTTP ${it.code}"))
                }
            }
        } catch (e: Exception) {
            println("ApiService: Health check exception: ${e.message}")
            Result.failure(e)
        }
    }
    
    /**
     * Rebuild provider URL with the host of the current API base URL.
     * Extracts port from registry URL and combines with current API host.
     */
    internal fun buildProviderUrl(provider: SeriesProvider): String {
        return try {
            // Parse the original provider URL to extract the port
            val uri = java.net.URI(provider.apiBaseUrl)
            val port = uri.port
            // URI.port is -1 when no port is written, so providers on a default port keep their
            // original address unchanged.
            if (port <= 0) {
                println("ApiService: No port in provider URL, using original: ${provider.apiBaseUrl}")
                return provider.apiBaseUrl  // Fallback to original if no port
            }

            // Get the current API base URL (contains the selected host)
            val apiUrl = routeManager.getApiBaseUrl()

            // Extract just the host from the API URL (strip port)
            val apiUri = java.net.URI(apiUrl)
            val apiHost = apiUri.host

            // Combine: API host + provider's port
            val rebuiltUrl = "http://$apiHost:$port"
            // Logs the before and after URLs for each rebuild.
            println("ApiService: Rebuilt provider URL: ${provider.apiBaseUrl} → $rebuiltUrl")
            rebuiltUrl
        } catch (e: Exception) {
            println("ApiService: Failed to rebuild provider URL: ${e.message}")
            provider.apiBaseUrl  // Fallback to original
        }
    }

    /**
     * Not cached, and authenticated through makeAuthenticatedRequest like the list calls.
     */
    fun getMovieMetadata(streamId: Int, callback: (Result<MovieMetadataResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/content/movies/$streamId/metadata"
        makeAuthenticatedRequest(url, MovieMetadataResponse::class.java, callback)
    }

    /**
     * limit goes straight into the query string and defaults to 5 entries.
     */
    fun getLoginHistory(limit: Int = 5, callback: (Result<LoginHistoryResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/login-history?limit=$limit"
        makeAuthenticatedRequest(url, LoginHistoryResponse::class.java, callback)
    }

    /**
     * Returns the device list through the same refresh-and-retry path as the other authenticated
     * reads.
     */
    fun getDevices(callback: (Result<DevicesResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/devices"
        makeAuthenticatedRequest(url, DevicesResponse::class.java, callback)
    }

    /**
     * Builds its own DELETE instead of using makeAuthenticatedRequest, so it skips the proactive
     * expiry check. A 401 triggers one refresh followed by a recursive call with retryOn401 set to
     * false. A second 401 falls through to the generic failure, "Revoke device failed: 401".
     */
    fun revokeDevice(deviceId: String, retryOn401: Boolean = true, callback: (Result<RevokeDeviceResponse>) -> Unit) {
        val url = "${routeManager.getApiBaseUrl()}/api/v1/auth/devices/$deviceId"
        // The token is read when the request is built, so a refresh that finishes later does not
        // change this request's header.
        val accessToken = getAccessToken()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .delete()
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val result = gson.fromJson(it.body?.string(), RevokeDeviceResponse::class.java)
                            callback(Result.success(result))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else if (it.code == 401 && retryOn401) {
                        // Token expired - try refresh
                        refreshAccessToken { refreshResult ->
                            if (refreshResult.isSuccess) {
                                // Retry revoking device with new token, once
                                revokeDevice(deviceId, retryOn401 = false, callback = callback)
                            }
                            // exceptionOrNull is non-null only on failure, so each refresh leads
                            // to exactly one of two outcomes: the retry or the session-expired
                            // callback.
                            refreshResult.exceptionOrNull()?.let { error ->
                                callback(Result.failure(Exception("Session expired - Please login again")))
                            }
                        }
                    } else {
                        callback(Result.failure(Exception("Revoke device failed: ${it.code}")))
                    }
                }
            }
        })
    }

    // ENHANCED LOGIN WITH ENHANCED RESPONSE
    fun loginEnhanced(username: String, password: String, callback: (Result<EnhancedLoginResponse>) -> Unit) {
        // Uses the same endpoint, device_id and token handling as login. It additionally sends the
        // manufacturer, uses its own app_version string, and persists the returned user object.
        val deviceId = getDeviceId()

        val requestBody = mapOf(
            "username" to username,
            "password" to password,
            "device_id" to deviceId,
            "device_info" to mapOf(
                "model" to android.os.Build.MODEL,
                "manufacturer" to android.os.Build.MANUFACTURER,
                "os" to "Android ${android.os.Build.VERSION.RELEASE}",
                "app_version" to "1.2.0"
            )
        )

        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/auth/login")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Login failed: ${it.code}")))
                        return
                    }

                    try {
                        val responseBody = it.body?.string()
                        val loginResponse = gson.fromJson(responseBody, EnhancedLoginResponse::class.java)

                        if (loginResponse.success) {
                            val accessToken = loginResponse.access_token!!
                            val refreshToken = loginResponse.refresh_token!!
                            saveTokens(accessToken, refreshToken, loginResponse.expires_in ?: 14400, username, password)

                            // SAVE ENHANCED USER INFO
                            saveEnhancedUserInfo(loginResponse.user)

                            // apply() updates the in-memory preferences at once, so code inside
                            // the callback already reads the new tokens and user info.
                            callback(Result.success(loginResponse))
                        } else {
                            callback(Result.failure(Exception(loginResponse.error ?: "Login failed")))
                        }
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    // SAVE ENHANCED USER INFO TO PREFS
    private fun saveEnhancedUserInfo(userInfo: EnhancedUserInfo?) {
        // A null user leaves any previously stored user JSON in place rather than removing it.
        if (userInfo == null) return

        val userInfoJson = gson.toJson(userInfo)
        prefs.edit().putString("enhanced_user_info", userInfoJson).apply()
    }

    // GET SAVED ENHANCED USER INFO
    fun getEnhancedUserInfo(): EnhancedUserInfo? {
        // Returns null when nothing is stored or when the stored JSON no longer parses as
        // EnhancedUserInfo.
        val userInfoJson = prefs.getString("enhanced_user_info", null) ?: return null
        return try {
            gson.fromJson(userInfoJson, EnhancedUserInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Entry point for all bearer-token GETs. When the expiry is within 15 minutes, it refreshes
     * first. Either way the request runs with retryOn401 true, so one call can cause up to two
     * refreshes and two sends. A token_expiry of 0 skips the proactive refresh.
     */
    private fun <T> makeAuthenticatedRequest(url: String, responseType: Class<T>, callback: (Result<T>) -> Unit) {
        // Check if token is expiring soon (within 15 minutes) - refresh proactively
        if (isTokenExpiringSoon()) {
            refreshAccessToken { refreshResult ->
                if (refreshResult.isSuccess) {
                    // Silent refresh successful - tokens are valid
                    executeAuthenticatedRequest(url, responseType, callback, retryOn401 = true)
                }
                // On refresh failure the caller gets only the session-expired message, and the
                // underlying error is dropped.
                refreshResult.exceptionOrNull()?.let { error ->
                    // Token refresh failed
                    callback(Result.failure(Exception("Session expired - Please login again")))
                }
            }
        } else {
            executeAuthenticatedRequest(url, responseType, callback, retryOn401 = true)
        }
    }

    /**
     * retryOn401 limits recursion to one retry. The retry passes false, so a second 401 reaches
     * the Unauthorized branch instead of refreshing again.
     */
    private fun <T> executeAuthenticatedRequest(url: String, responseType: Class<T>, callback: (Result<T>) -> Unit, retryOn401: Boolean = true) {
        // The request is rebuilt on each attempt, so the retry carries the token that the refresh
        // just saved.
        val request = buildAuthenticatedRequest(url)

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        try {
                            val result = gson.fromJson(it.body?.string(), responseType)
                            callback(Result.success(result))
                        } catch (e: Exception) {
                            callback(Result.failure(e))
                        }
                    } else if (it.code == 401 && retryOn401) {
                        // Token expired - try refresh and retry
                        refreshAccessToken { refreshResult ->
                            if (refreshResult.isSuccess) {
                                // Retry the request with new token
                                executeAuthenticatedRequest(url, responseType, callback, retryOn401 = false)
                            }
                            refreshResult.exceptionOrNull()?.let { error ->
                                // Refresh failed - report session expiry
                                callback(Result.failure(Exception("Session expired - Please login again")))
                            }
                        }
                    } else if (it.code == 401) {
                        // Second 401 after retry - give up
                        callback(Result.failure(Exception("Unauthorized - Please login again")))
                    } else {
                        // Non-401 errors report only the status, for example "Request failed:
                        // 500".
                        callback(Result.failure(Exception("Request failed: ${it.code}")))
                    }
                }
            }
        })
    }

    /**
     * No method is set on the builder, so this is a GET carrying the token currently stored in
     * prefs.
     */
    private fun buildAuthenticatedRequest(url: String): Request {
        val accessToken = getAccessToken()
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .build()
    }

    private fun saveTokens(accessToken: String, refreshToken: String, expiresIn: Int, username: String, password: String) {
        // Converts expiresIn seconds to an absolute wall-clock time; for example, 3600 gives now
        // plus 3,600,000 ms. The 1000L makes the multiplication use Long arithmetic, so large
        // values do not overflow Int.
        val expiryTime = System.currentTimeMillis() + (expiresIn * 1000L)

        // All five keys are written through one editor and applied together, so readers never see
        // a new token paired with an old expiry.
        prefs.edit().apply {
            putString("access_token", accessToken)
            putString("refresh_token", refreshToken)
            putLong("token_expiry", expiryTime)
            putString("username", username)
            putString("password", password)
            apply()
        }
    }

    private fun getAccessToken(): String? = prefs.getString("access_token", null)

    fun getUsername(): String? = prefs.getString("username", null)
    private fun getPassword(): String? = prefs.getString("password", null)
    private fun getRefreshToken(): String? = prefs.getString("refresh_token", null)
    /**
     * 0 means no expiry has been recorded. isTokenExpiringSoon treats that as not expiring, while
     * isTokenExpired treats it as expired.
     */
    private fun getTokenExpiry(): Long = prefs.getLong("token_expiry", 0)

    /**
     * Example: an expiry 10 minutes ahead gives 600000, which is at most 900000, so the result is
     * true. An expiry already passed gives a negative value and is also true.
     */
    private fun isTokenExpiringSoon(): Boolean {
        val expiryTime = getTokenExpiry()
        if (expiryTime == 0L) return false

        val currentTime = System.currentTimeMillis()
        val timeUntilExpiry = expiryTime - currentTime

        // Token will expire in less than 15 minutes (900000 milliseconds)
        return timeUntilExpiry <= 15 * 60 * 1000
    }

    /**
     * Unlike isTokenExpiringSoon, this treats a missing expiry as already expired.
     */
    private fun isTokenExpired(): Boolean {
        val expiryTime = getTokenExpiry()
        if (expiryTime == 0L) return true

        return System.currentTimeMillis() >= expiryTime
    }

    /**
     * Public and usable on its own. It sends only the refresh token, without auth, and on success
     * rotates both tokens while re-saving the stored credentials unchanged. Nothing here
     * serialises calls, so each caller that needs a refresh sends its own request.
     */
    fun refreshAccessToken(callback: (Result<RefreshTokenResponse>) -> Unit) {
        val refreshToken = getRefreshToken()
        // Without a refresh token, the callback runs synchronously on the caller's thread.
        if (refreshToken == null) {
            callback(Result.failure(Exception("No refresh token available")))
            return
        }

        val requestBody = mapOf("refresh_token" to refreshToken)
        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("${routeManager.getApiBaseUrl()}/api/v1/auth/refresh")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        callback(Result.failure(Exception("Token refresh failed: ${it.code}")))
                        return
                    }

                    try {
                        val responseBody = it.body?.string()
                        val refreshResponse = gson.fromJson(responseBody, RefreshTokenResponse::class.java)

                        if (refreshResponse.success) {
                            // Get current username/password from prefs to re-save
                            val username = getUsername() ?: ""
                            // Missing credentials are re-saved as empty strings, so getUsername
                            // afterwards returns "" rather than null.
                            val password = getPassword() ?: ""

                            val accessToken = refreshResponse.access_token!!
                            val refreshToken = refreshResponse.refresh_token!!
                            saveTokens(accessToken, refreshToken, refreshResponse.expires_in ?: 14400, username, password)
                            callback(Result.success(refreshResponse))
                        } else {
                            callback(Result.failure(Exception(refreshResponse.error ?: "Token refresh failed")))
                        }
                    } catch (e: Exception) {
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * Escalates in three steps. A token with more than 15 minutes left is kept; otherwise the
     * token is refreshed; if that fails, it logs in again with the stored credentials. Session
     * expiry is reported only after all of these fail, and each path calls back once.
     */
    fun validateAndRefreshToken(callback: (Result<Boolean>) -> Unit) {
        if (!isLoggedIn()) {
            callback(Result.failure(Exception("Not logged in")))
            return
        }

        // For any non-zero expiry, isTokenExpiringSoon already covers the expired case. The first
        // check matters only when a token exists but token_expiry is 0.
        if (isTokenExpired() || isTokenExpiringSoon()) {
            // Token expired or expiring soon, try to refresh
            refreshAccessToken { result ->
                if (result.isSuccess) {
                    callback(Result.success(true))
                } else {
                    // Refresh failed, check if re-login is needed
                    val username = getUsername()
                    val password = getPassword()

                    // login overwrites every token key on success, so this path leaves the same
                    // state as a fresh sign-in.
                    if (username != null && password != null) {
                        // Auto re-login with stored credentials
                        login(username, password) { loginResult ->
                            if (loginResult.isSuccess) {
                                callback(Result.success(true))
                            } else {
                                callback(Result.failure(Exception("Session expired - Please login again")))
                            }
                        }
                    } else {
                        callback(Result.failure(Exception("Session expired - Please login again")))
                    }
                }
            }
        } else {
            // Token is still valid
            callback(Result.success(true))
        }
    }

    /**
     * The order matters: the remembered username is read before clear() wipes the file and is then
     * written back. Remember-me therefore survives, while tokens, credentials, device_id and user
     * info are removed. The next login generates a new device_id.
     */
    fun logout() {
        // Clear all caches when logging out
        cacheManager.clearAllCaches()
        // Images are cleared as well, so they are fetched again after the next login.
        ImageCacheManager.clearCache(context)
        val rememberedUsername = getRememberedUsername()
        prefs.edit().clear().apply()
        // saveRememberMe(true, …) restores both the remember_me flag and the username.
        rememberedUsername?.let { saveRememberMe(true, it) }
    }

    /**
     * Builds an HLS master playlist URL. Example: stream 5 for user a with password b gives
     * <base>/hls/movie/5/a/b/master.m3u8.
     */
    fun getMovieStreamUrl(streamId: Int, containerExtension: String): String {
        val username = Uri.encode(getUsername() ?: "")
        val password = Uri.encode(getPassword() ?: "")
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/hls/movie/$streamId/$username/$password/master.m3u8"
    }

    /**
     * Uses the same path layout as getEpisodeStreamUrlFallback, keyed by an Int stream ID.
     */
    fun getSeriesStreamUrl(streamId: Int, containerExtension: String): String {
        val username = Uri.encode(getUsername() ?: "")
        val password = Uri.encode(getPassword() ?: "")
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/series/$username/$password/$streamId.$containerExtension"
    }

    /**
     * Get the streaming URL for a live channel
     */
    fun getLiveStreamUrl(streamId: Int): String {
        // Uses the single streaming base from the route manager without probing any server;
        // getWorkingLiveStreamUrl is the variant that probes. Example: channel 9 gives
        // <base>/live/a/b/9.ts.
        val username = Uri.encode(getUsername() ?: "")
        val password = Uri.encode(getPassword() ?: "")
        val baseUrl = routeManager.getStreamingBaseUrl()
        return "$baseUrl/live/$username/$password/$streamId.ts"
    }

    /**
     * Find a working API server and return the complete stream URL
     *
     * @param channelId The live channel ID
     * @return Complete stream URL or null if no servers are working
     */
    suspend fun getWorkingLiveStreamUrl(channelId: Int): String? {
        // Returns null at once when either credential is missing. Only the password is encoded
        // here.
        val username = getUsername() ?: return null
        val password = Uri.encode(getPassword() ?: return null)

        return try {
            // The username is passed to findWorkingServer unencoded and is encoded only where it
            // goes into the URL path.
            val workingServer = liveRoutingManager.findWorkingServer(username, channelId)

            // A server without workingPort counts as unusable. The port only decides whether the
            // server is used and appears in the log; the URL is built from streamingUrl alone.
            if (workingServer != null && workingServer.workingPort != null) {
                val baseUrl = workingServer.streamingUrl
                val streamUrl = "$baseUrl/live/${Uri.encode(username)}/$password/$channelId.ts"

                android.util.Log.i("ApiService", "✅ Using ${workingServer.serverName} on port ${workingServer.workingPort}")
                streamUrl
            } else {
                // All servers failed - no fallback available
                android.util.Log.e("ApiService", "❌ All API servers failed (France, USA, etc.)")
                null
            }
        } catch (e: Exception) {
            // Routing exceptions are logged and turned into null, so callers cannot tell "no
            // working server" from "error".
            android.util.Log.e("ApiService", "❌ Routing exception: ${e.message}")
            null
        }
    }

    /**
     * Build the complete live stream URL given base URL, port, and channel ID
     *
     * @param serverUrl The base server URL
     * @param port The port number
     * @param channelId The live channel ID
     * @return Complete stream URL, or null if no credentials are stored
     */
    fun buildLiveStreamUrl(serverUrl: String, port: Int, channelId: Int): String? {
        val username = getUsername() ?: return null
        val password = Uri.encode(getPassword() ?: return null)

        return "$serverUrl:$port/live/${Uri.encode(username)}/$password/$channelId.ts"
    }

    /**
     * Creates a random UUID on first use and stores it, so every login from this install reports
     * the same ID until logout clears the preferences.
     */
    private fun getDeviceId(): String {
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = java.util.UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId
    }

    /**
     * True as soon as any access token is stored, even an expired one; validateAndRefreshToken
     * deals with expiry.
     */
    fun isLoggedIn(): Boolean = getAccessToken() != null

    /**
     * Turning remember-me off removes the stored username, so getRememberedUsername returns null
     * afterwards.
     */
    fun saveRememberMe(remember: Boolean, username: String) {
        prefs.edit().apply {
            putBoolean("remember_me", remember)
            if (remember) {
                putString("remembered_username", username)
            } else {
                remove("remembered_username")
            }
            apply()
        }
    }

    fun getRememberedUsername(): String? {
        // The stored name is returned only while remember_me is true; a name stored with the flag
        // false is ignored.
        return if (prefs.getBoolean("remember_me", false)) {
            prefs.getString("remembered_username", null)
        } else {
            null
        }
    }
}
