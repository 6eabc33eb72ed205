package com.example.kayaliott.network

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.config.ServerRoute
import com.example.kayaliott.util.DebugLogger
import com.example.kayaliott.util.SecurityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Manages connection to the fastest available server route.
 */
class RouteConnectionManager private constructor(private val context: Context) {
    
    companion object {
        @Volatile
        private var instance: RouteConnectionManager? = null
        
        fun getInstance(context: Context): RouteConnectionManager {
            return instance ?: synchronized(this) {
                instance ?: RouteConnectionManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
    
    private val diagnostics = NetworkDiagnostics(context)
    private var selectedRoute: ServerRoute? = null
    private var routeMetrics: Map<String, RouteMetrics> = emptyMap()
    private var networkStats: NetworkStats? = null
    private var isInitialized = false
    
    // Route selection caching
    private var routeSelectionTimestamp: Long = 0
    private val ROUTE_CACHE_DURATION_MS = 5 * 60 * 1000L // 5 minutes
    
    /**
     * Fast route check using lightweight /check endpoint
     */
    private suspend fun fastRouteCheck(): ServerRoute? = withContext(Dispatchers.IO) {
        DebugLogger.log("RouteSelection", "🚀 Fast route check using /check endpoint...")
        
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
            .readTimeout(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
            .build()
        
        // Test all routes in parallel
        val results = ServerConfig.routes.map { route ->
            async {
                try {
                    val checkUrl = "http://${route.ip}:${ServerConfig.STREAMING_PORT}/check"
                    val request = okhttp3.Request.Builder()
                        .url(checkUrl)
                        .get()
                        .build()
                    
                    val startTime = System.currentTimeMillis()
                    val response = client.newCall(request).execute()
                    val responseTime = System.currentTimeMillis() - startTime
                    
                    response.use {
                        if (it.isSuccessful) {
                            val routeDesc = SecurityUtils.sanitizeRouteDescription(route.description)
                            DebugLogger.log("RouteSelection", "✅ $routeDesc - REACHABLE (${responseTime}ms)")
                            RouteCheckResult(route, true, responseTime)
                        } else {
                            DebugLogger.error("RouteSelection", "❌ ${route.ip} - HTTP ${it.code}")
                            RouteCheckResult(route, false, Long.MAX_VALUE)
                        }
                    }
                } catch (e: Exception) {
                    DebugLogger.error("RouteSelection", "❌ ${route.ip} - ${e.message}")
                    RouteCheckResult(route, false, Long.MAX_VALUE)
                }
            }
        }.awaitAll()
        
        // Select fastest reachable route
        val reachableRoutes = results.filter { it.isReachable }
        val selectedRoute = reachableRoutes.minByOrNull { it.responseTimeMs }?.route
        
        if (selectedRoute != null) {
            val routeDesc = SecurityUtils.sanitizeRouteDescription(selectedRoute.description)
            DebugLogger.log("RouteSelection", "🎯 Selected: $routeDesc (fast check)")
        }
        
        selectedRoute
    }
    
    private data class RouteCheckResult(
        val route: ServerRoute,
        val isReachable: Boolean,
        val responseTimeMs: Long
    )
    
    /**
     * Initialize the route manager with automatic route selection (fast /check method)
     * Uses 5-minute caching to avoid re-testing routes on every call
     */
    suspend fun initialize() {
        if (isInitialized && isRouteCacheValid()) {
            DebugLogger.debug("RouteSelection", "Using cached route (age: ${getRouteCacheAge()}s)")
            return
        }
        
        if (isInitialized) {
            DebugLogger.log("RouteSelection", "Route cache expired (${getRouteCacheAge()}s) - re-testing routes")
        }
        
        DebugLogger.log("RouteSelection", "Starting FAST route check...")
        
        withContext(Dispatchers.IO) {
            // First try fast /check method
            val fastRoute = fastRouteCheck()
            
            if (fastRoute != null) {
                selectedRoute = fastRoute
                isInitialized = true
                routeSelectionTimestamp = System.currentTimeMillis()
                
                val routeName = SecurityUtils.sanitizeRouteDescription(fastRoute.description)
                DebugLogger.log("RouteSelection", "✅ Fast route selected: $routeName")
                println("RouteConnectionManager: Fast-selected ${diagnostics.getRouteName(fastRoute)}")
            } else {
                // Fallback to detailed test if fast check fails
                DebugLogger.warning("RouteSelection", "⚠️ Fast check failed, trying detailed test...")
                detailedRouteTest()
            }
        }
    }
    
    private suspend fun detailedRouteTest() {
        // Fallback method with full ping metrics
        withContext(Dispatchers.IO) {
            // Test all routes to collect metrics
            DebugLogger.log("RouteSelection", "Starting detailed route test (ping metrics)...")
            ServerConfig.routes.forEachIndexed { index, route ->
                val routeDesc = SecurityUtils.sanitizeRouteDescription(route.description)
                DebugLogger.debug("RouteSelection", "Route ${index + 1}: $routeDesc")
            }
            
            val metrics = ServerConfig.routes.map { route ->
                async {
                    val routeDesc = SecurityUtils.sanitizeRouteDescription(route.description)
                    DebugLogger.debug("RouteSelection", "Testing $routeDesc (detailed)...")
                    val result = diagnostics.pingRoute(route)
                    if (result.isReachable) {
                        DebugLogger.log("RouteSelection", "$routeDesc - REACHABLE (${result.pingMs}ms, ${result.packetLoss}% loss)")
                    } else {
                        DebugLogger.error("RouteSelection", "$routeDesc - UNREACHABLE (timeout)")
                    }
                    result
                }
            }.awaitAll()
            
            // Store metrics
            routeMetrics = metrics.associateBy { it.routeId }
            
            val reachableRoutes = ServerConfig.routes.filter { routeMetrics[it.routeId]?.isReachable == true }
            DebugLogger.log("RouteSelection", "Detailed test: ${reachableRoutes.size} of ${ServerConfig.routes.size} reachable")
            
            // Select the reachable route with the lowest ping
            selectedRoute = if (reachableRoutes.isNotEmpty()) {
                val bestRoute = reachableRoutes.minBy { routeMetrics[it.routeId]?.pingMs ?: Long.MAX_VALUE }
                val routeDesc = SecurityUtils.sanitizeRouteDescription(bestRoute.description)
                DebugLogger.log("RouteSelection", "Selected: $routeDesc (detailed test)")
                bestRoute
            } else {
                // If no route reachable, fall back to the first configured route
                val fallbackRoute = ServerConfig.routes.first()
                val routeDesc = SecurityUtils.sanitizeRouteDescription(fallbackRoute.description)
                DebugLogger.warning("RouteSelection", "NO ROUTES REACHABLE! Falling back to: $routeDesc")
                fallbackRoute
            }
            
            isInitialized = true
            routeSelectionTimestamp = System.currentTimeMillis()
        }
    }
    
    /**
     * Check if route cache is still valid (5 minutes)
     */
    private fun isRouteCacheValid(): Boolean {
        if (routeSelectionTimestamp == 0L) return false
        val age = System.currentTimeMillis() - routeSelectionTimestamp
        return age < ROUTE_CACHE_DURATION_MS
    }
    
    /**
     * Get age of route cache in seconds
     */
    private fun getRouteCacheAge(): Long {
        if (routeSelectionTimestamp == 0L) return 0
        return (System.currentTimeMillis() - routeSelectionTimestamp) / 1000
    }
    
    /**
     * Get the base URL for API calls (Port 9191)
     * Uses the selected optimal route
     */
    fun getApiBaseUrl(): String {
        val route = selectedRoute ?: getDefaultRoute()
        return route.getBaseUrl(ServerConfig.API_PORT)
    }
    
    /**
     * Get the base URL for streaming (Port 8080)
     * Uses the selected optimal route
     */
    fun getStreamingBaseUrl(): String {
        val route = selectedRoute ?: getDefaultRoute()
        return route.getBaseUrl(ServerConfig.STREAMING_PORT)
    }
    
    /**
     * Get the base URL for GeoSeries service (Port 8031)
     * Uses the selected optimal route
     */
    fun getGeoSeriesBaseUrl(): String {
        val route = selectedRoute ?: getDefaultRoute()
        return route.getBaseUrl(ServerConfig.GEO_SERIES_PORT)
    }
    
    /**
     * Get the base URL for Series Registry service (Port 8029)
     * Uses the selected optimal route
     */
    fun getSeriesRegistryUrl(): String {
        val route = selectedRoute ?: getDefaultRoute()
        return route.getBaseUrl(ServerConfig.SERIES_REGISTRY_PORT)
    }
    
    /**
     * Fallback to LAN connection if no route is selected yet
     */
    private fun getDefaultRoute(): ServerRoute {
        return ServerConfig.routes.find { it.ip == "10.9.8.100" } ?: ServerConfig.routes.first()
    }
    
    /**
     * Get full image URL for Glide (converts relative paths to absolute)
     */
    fun getFullImageUrl(relativePath: String): String {
        // If it's already a full URL, rewrite it to use the best route
        if (relativePath.startsWith("/")) {
            // Relative path like "/static/images/..." - make absolute
            return getStreamingBaseUrl() + relativePath
        } else if (relativePath.startsWith("http")) {
            // Check if it's already pointing to one of our server routes
            try {
                val url = java.net.URL(relativePath)
                val host = url.host
                
                // If the URL matches one of our known server routes, rewrite to use the active route
                val isLocalServer = ServerConfig.routes.any { it.ip == host }
                
                if (isLocalServer) {
                    // Extract port and path
                    val originalPort = if (url.port == -1) url.defaultPort else url.port
                    val path = url.file
                    
                    // Re-construct using the selected best route
                    val route = selectedRoute ?: getDefaultRoute()
                    return "${url.protocol}://${route.ip}:${originalPort}${path}"
                }
            } catch (e: Exception) {
                // If parsing fails, just return the original
                return relativePath
            }
            
            return relativePath
        }
        
        return relativePath
    }
    
    /**
     * Run comprehensive speed test with full diagnostics
     * Returns speed, ping, hops and submits to backend
     */
    suspend fun runFullDiagnostics(): NetworkStats? {
        val route = selectedRoute ?: ServerConfig.routes.first()
        val metrics = routeMetrics[route.routeId]
        
        return withContext(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()
            
            // Measure download speed
            var downloadSpeed = 0.0
            var speedTestSuccess = true
            var speedTestError: String? = null
            
            try {
                downloadSpeed = diagnostics.measureDownloadSpeed(route)
            } catch (e: Exception) {
                speedTestSuccess = false
                speedTestError = e.message ?: "Speed test failed"
            }
            
            // Get hop count (requires credentials)
            val username = getUsername()
            val password = getPassword()
            var hops = 0
            
            if (username != null && password != null) {
                hops = try {
                    diagnostics.getHopCount(route, username, password)
                } catch (e: Exception) {
                    0
                }
            }
            
            // Calculate quality (a route chosen by the fast check has no ping metrics yet: measure it)
            val pingMs = metrics?.pingMs ?: diagnostics.pingRoute(route).pingMs
            val quality = diagnostics.getConnectionQuality(pingMs, downloadSpeed)
            val routeName = diagnostics.getRouteName(route)
            
            val testEndTime = System.currentTimeMillis()
            val testDuration = (testEndTime - startTime) / 1000.0
            
            // Submit to backend if we have credentials
            if (username != null && password != null) {
                val deviceInfo = collectBasicDeviceInfo()
                val connectionType = getConnectionType()
                
                try {
                    diagnostics.submitSpeedTestResults(
                        username = username,
                        password = password,
                        route = route,
                        downloadSpeedMbps = downloadSpeed,
                        latencyMs = pingMs,
                        hopCount = hops,
                        testFileSize = "2mb",
                        testDurationSeconds = testDuration,
                        deviceInfo = deviceInfo,
                        connectionType = connectionType,
                        success = speedTestSuccess,
                        errorMessage = speedTestError
                    )
                } catch (e: Exception) {
                    println("RouteConnectionManager: Failed to submit results: ${e.message}")
                }
            }
            
            // Update cache
            val stats = NetworkStats(
                selectedRoute = routeName,
                pingMs = pingMs,
                hopCount = hops,
                downloadSpeedMbps = downloadSpeed,
                uploadSpeedKbps = 0.0, // Upload speed is not measured
                connectionQuality = quality,
                lastChecked = System.currentTimeMillis()
            )
            
            networkStats = stats
            stats
        }
    }
    
    /**
     * Get cached network stats (doesn't run new test)
     */
    fun getCachedNetworkStats(): NetworkStats? = networkStats
    
    /**
     * Get route selection info for display
     */
    fun getRouteSelectionInfo(): String {
        val sb = StringBuilder()
        sb.appendLine("Tested ${ServerConfig.routes.size} routes")
        
        ServerConfig.routes.forEach { route ->
            val metric = routeMetrics[route.routeId]
            sb.appendLine("${diagnostics.getRouteName(route)}: ${metric?.pingMs ?: "N/A"}ms ping")
        }
        
        val selected = selectedRoute?.let { diagnostics.getRouteName(it) } ?: "None"
        sb.appendLine("Selected: $selected")
        
        return sb.toString()
    }
    
    /**
     * Refresh route selection (re-run tests)
     */
    suspend fun refresh() {
        isInitialized = false
        selectedRoute = null
        routeMetrics = emptyMap()
        networkStats = null
        initialize()
    }
    
    /**
     * Name and ping of the selected route, or null if no route or metrics are available
     */
    fun getSelectedRouteInfo(): Pair<String, Long>? {
        val route = selectedRoute ?: return null
        val metrics = routeMetrics[route.routeId] ?: return null
        return Pair(diagnostics.getRouteName(route), metrics.pingMs)
    }
    
    // --- Helper methods ---
    
    private fun getUsername(): String? {
        return context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
            .getString("username", null)
    }
    
    private fun getPassword(): String? {
        return context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
            .getString("password", null)
    }
    
    private fun collectBasicDeviceInfo(): Map<String, String> {
        return mapOf(
            "manufacturer" to android.os.Build.MANUFACTURER,
            "model" to android.os.Build.MODEL,
            "os" to "Android ${android.os.Build.VERSION.RELEASE}",
            "app_version" to "1.4.0"
        )
    }
    
    private fun getConnectionType(): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return "Unknown"
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown"
            
            when {
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
                else -> "Unknown"
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }
}
