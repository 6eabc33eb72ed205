package com.example.kayaliott.network

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import android.util.Log
import com.example.kayaliott.models.CachedRouting
import com.example.kayaliott.models.RoutingRequest
import com.example.kayaliott.models.RoutingResponse
import com.example.kayaliott.models.ServerRoute
import com.example.kayaliott.models.TestedServer
import com.example.kayaliott.models.TestedServerOption
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Manages dynamic routing for live channels using Central Routing API
 *
 * Flow:
 * 1. Call Central Routing API to get routes
 * 2. Test servers sequentially by API priority (Server 1 → Server 2 → Server 3...)
 * 3. Test ports 7080 and 8080 in parallel for each server
 * 4. Return first working server:port combination
 */
class LiveChannelRoutingManager(
    private val context: Context
) {
    private val routingApiClient = OkHttpClient.Builder()
        .connectTimeout(ROUTING_API_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(ROUTING_API_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    private val healthCheckClient = OkHttpClient.Builder()
        .connectTimeout(HEALTH_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(HEALTH_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    private val gson = Gson()
    private val routingCache = ConcurrentHashMap<String, CachedRouting>()

    companion object {
        private const val TAG = "LiveChannelRouting"
        private const val ROUTING_API_TIMEOUT_MS = 2000L
        private const val HEALTH_CHECK_TIMEOUT_MS = 2000L

        // Dual routing API endpoints for Live Channels, tried in order (primary, backup): one per route
        private val ROUTING_API_URLS = ServerConfig.routes.map { "${it.getBaseUrl(8095)}/api/routing/decide" }

        // Ports to test in parallel
        private val PORTS_TO_TEST = listOf(7080, 8080)
    }

    /**
     * Find first working server:port combination for live channel
     * Tests servers sequentially by priority, tests ports in parallel per server
     *
     * This function implements retry logic by testing ALL servers until one works:
     * - Tries Server 1 (priority 1) → if fails, Server 2 (priority 2) → if fails, Server 3...
     * - Never gives up until all servers are tried
     * - Cache is cleared if all servers fail, ensuring next retry fetches fresh data
     *
     * @param username User's username
     * @param channelId Live channel ID
     * @return Working server or null if all failed
     */
    suspend fun findWorkingServer(username: String, channelId: Int): TestedServer? = withContext(Dispatchers.IO) {
        Log.d(TAG, "Finding working server for channel $channelId")

        // Step 1: Get routes from API
        val routes = getRoutesForChannel(username, channelId)
        if (routes.isEmpty()) {
            Log.e(TAG, "No routes returned from API")
            return@withContext null
        }

        Log.d(TAG, "Got ${routes.size} routes from API")

        // Step 2: Sort by priority
        val sortedRoutes = sortRoutesByPriority(routes)

        // Step 3: Test servers sequentially (but ports in parallel)
        val failedServers = mutableListOf<String>()
        for (route in sortedRoutes) {
            Log.d(TAG, "Testing ${route.name} (priority ${route.priority})")

            val testedServer = testServerPorts(route)
            if (testedServer.isReachable && testedServer.workingPort != null) {
                Log.i(TAG, "✅ ${testedServer.serverName} working on port ${testedServer.workingPort}")
                return@withContext testedServer
            }

            Log.w(TAG, "❌ ${testedServer.serverName} not reachable")
            failedServers.add(route.name)
        }

        // All servers failed - clear cache so next retry fetches fresh data
        val cacheKey = "${username}_$channelId"
        routingCache.remove(cacheKey)
        Log.e(TAG, "All servers failed: ${failedServers.joinToString(", ")} - cache cleared for next attempt")

        null
    }

    /**
     * Test a server's ports in parallel with /check endpoint
     * Returns first working port
     */
    private suspend fun testServerPorts(route: ServerRoute): TestedServer = coroutineScope {
        val baseUrl = extractBaseUrl(route.url)
        Log.d(TAG, "Testing ports for $baseUrl: ${PORTS_TO_TEST.joinToString()}")

        // Test all ports in parallel
        val portTests = PORTS_TO_TEST.map { port ->
            async(Dispatchers.IO) {
                val isWorking = testHealthEndpoint(baseUrl, port)
                Pair(port, isWorking)
            }
        }

        // Wait for all tests to complete
        val results = portTests.awaitAll()

        // Find first working port
        val workingPort = results.firstOrNull { it.second }?.first

        TestedServer(
            serverName = route.name,
            baseUrl = baseUrl,
            workingPort = workingPort,
            priority = route.priority,
            isReachable = workingPort != null
        )
    }

    /**
     * Test /check endpoint on specific port
     */
    private fun testHealthEndpoint(baseUrl: String, port: Int): Boolean {
        val healthCheckUrl = "$baseUrl:$port/check"

        return try {
            val request = Request.Builder()
                .url(healthCheckUrl)
                .get()
                .build()

            val response = healthCheckClient.newCall(request).execute()
            response.close()
            val isSuccess = response.isSuccessful

            if (isSuccess) {
                Log.d(TAG, "  Port $port: ✅ OK")
            } else {
                Log.d(TAG, "  Port $port: ❌ FAILED (${response.code})")
            }

            isSuccess
        } catch (e: Exception) {
            Log.d(TAG, "  Port $port: ❌ FAILED (${e.message})")
            false
        }
    }

    /**
     * Get routes for channel from Dual Central Routing API
     * Tries Primary endpoint first, falls back to Backup if Primary fails
     */
    private suspend fun getRoutesForChannel(
        username: String,
        channelId: Int
    ): List<ServerRoute> {
        val cacheKey = "${username}_$channelId"

        // Check cache
        val cached = routingCache[cacheKey]
        if (cached != null && cached.isValid()) {
            Log.d(TAG, "Using cached routes for $cacheKey (age: ${getCacheAge(cached)}s)")
            return cached.response.routes
        }

        // Try each endpoint in order
        return try {

            val routingRequest = RoutingRequest(username, "live", channelId)
            val jsonBody = gson.toJson(routingRequest)
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

            // Try each endpoint in order (Primary → Backup)
            var successfulResponse: Response? = null
            for (apiUrl in ROUTING_API_URLS) {
                try {
                    Log.d(TAG, "Trying routing API: $apiUrl")

                    val request = Request.Builder()
                        .url(apiUrl)
                        .post(requestBody)
                        .build()

                    val response = routingApiClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        Log.d(TAG, "✅ Routing API responded: $apiUrl")
                        successfulResponse = response
                        break // Success! Exit loop
                    } else {
                        response.close()
                        Log.w(TAG, "❌ Routing API failed (${response.code}): $apiUrl")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "❌ Routing API unreachable: $apiUrl (${e.message})")
                    // Try next endpoint
                }
            }

            if (successfulResponse != null && successfulResponse.isSuccessful) {
                val routingResponse = gson.fromJson(successfulResponse.body?.string(), RoutingResponse::class.java)

                if (routingResponse.success && routingResponse.routes.isNotEmpty()) {
                    // Cache the response
                    routingCache[cacheKey] = CachedRouting(routingResponse, System.currentTimeMillis())
                    Log.d(TAG, "Fetched ${routingResponse.routes.size} routes from API (TTL: ${routingResponse.cache_ttl}s)")
                    return routingResponse.routes
                }
            }

            Log.e(TAG, "❌ All routing API endpoints failed")
            // Try using expired cache
            if (cached != null) {
                Log.w(TAG, "Using expired cache (age: ${getCacheAge(cached)}s)")
                cached.response.routes
            } else {
                Log.e(TAG, "No cache available - all routing APIs failed")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching routes: ${e.message}")
            // Try using expired cache
            cached?.response?.routes ?: emptyList()
        }
    }

    /**
     * Strip a trailing numeric port from a URL
     * Input: "http://host.example" or "http://host.example:80"
     * Output: "http://host.example"
     */
    private fun extractBaseUrl(url: String): String {
        // Remove port if present
        val withoutPort = url.substringBeforeLast(":")
        // Only strip when the part after the last ':' is a number, otherwise return original
        return if (url.substringAfterLast(":").toIntOrNull() != null) {
            withoutPort
        } else {
            url
        }
    }

    /**
     * Sort routes by priority (1 = highest priority, tested first)
     * Separates routes by priority level, then shuffles within each level for load balancing
     */
    private fun sortRoutesByPriority(routes: List<ServerRoute>): List<ServerRoute> {
        // Separate by priority level and shuffle each group
        return routes.groupBy { it.priority }
            .toSortedMap()
            .flatMap { (_, routesAtPriority) -> routesAtPriority.shuffled() }
    }

    /**
     * Get age of cached entry in seconds
     */
    private fun getCacheAge(cached: CachedRouting): Long {
        return (System.currentTimeMillis() - cached.cachedAt) / 1000
    }

    /**
     * Clear routing cache
     */
    fun clearCache() {
        routingCache.clear()
        Log.d(TAG, "Cache cleared")
    }

    /**
     * Test ALL server:port combinations for manual selection UI
     * Does NOT select a winner - tests everything and returns all results
     *
     * @param username User's username
     * @param channelId Live channel ID
     * @return List of all tested server:port combinations with latency for manual UI selection
     */
    suspend fun testAllServerCombinations(username: String, channelId: Int): List<TestedServerOption> = withContext(Dispatchers.IO) {
        Log.d(TAG, "Testing ALL server combinations for channel $channelId (manual selection)")

        // Step 1: Get routes from API (will use existing cache if available)
        val routes = getRoutesForChannel(username, channelId)
        if (routes.isEmpty()) {
            Log.e(TAG, "No routes returned from API")
            return@withContext emptyList()
        }

        Log.d(TAG, "Testing ${routes.size} servers × ${PORTS_TO_TEST.size} ports = ${routes.size * PORTS_TO_TEST.size} combinations")

        // Step 2: Test ALL combinations in parallel (not sequential)
        // Create a flat list of all server:port combinations to test
        val allTests = routes.flatMap { route ->
            PORTS_TO_TEST.map { port ->
                async(Dispatchers.IO) {
                    testSingleServerPort(route, port)
                }
            }
        }

        // Wait for ALL tests to complete
        val results = allTests.awaitAll()

        // Sort by: reachability (reachable first), then latency
        val sortedResults = results.sortedWith(
            compareBy(
                { !it.isReachable },           // false (reachable) comes before true (failed)
                { it.latencyMs ?: Int.MAX_VALUE }  // Lower latency first (failed ones have MAX)
            )
        )

        val reachableCount = sortedResults.count { it.isReachable }
        val failedCount = sortedResults.size - reachableCount

        Log.d(TAG, "✅ Tested ${sortedResults.size} combinations: $reachableCount working, $failedCount failed")

        sortedResults
    }

    /**
     * Test a specific server:port combination and return result with latency
     * Measures response time for manual selection UI display
     */
    private suspend fun testSingleServerPort(route: ServerRoute, port: Int): TestedServerOption = withContext(Dispatchers.IO) {
        val baseUrl = extractBaseUrl(route.url)
        val healthCheckUrl = "$baseUrl:$port/check"

        val startTime = System.currentTimeMillis()

        val (isReachable, errorMessage) = try {
            val request = Request.Builder()
                .url(healthCheckUrl)
                .get()
                .build()

            val response = healthCheckClient.newCall(request).execute()
            response.close()

            if (response.isSuccessful) {
                Pair(true, null)
            } else {
                Pair(false, "HTTP ${response.code}")
            }
        } catch (e: SocketTimeoutException) {
            Pair(false, "Timeout (>2s)")
        } catch (e: Exception) {
            Pair(false, e.message ?: "Connection failed")
        }

        // Latency = response time for successes, null for failures
        val latencyMs = if (isReachable) {
            (System.currentTimeMillis() - startTime).toInt()
        } else {
            null
        }

        val result = TestedServerOption(
            serverName = route.name,
            serverId = route.server_id,
            baseUrl = baseUrl,
            port = port,
            latencyMs = latencyMs,
            isReachable = isReachable,
            priority = route.priority,
            testedAt = System.currentTimeMillis(),
            errorMessage = errorMessage
        )

        // Log result for debugging
        if (isReachable) {
            Log.d(TAG, "  ${route.name} Port $port: ✅ ${latencyMs}ms")
        } else {
            Log.d(TAG, "  ${route.name} Port $port: ❌ $errorMessage")
        }

        result
    }
}
