package com.example.kayaliott.managers

import android.content.Context
import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.LiveChannelRoutingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tests all server combinations on app startup in the background
 * Runs asynchronously without blocking the UI
 */
class AppStartupRouteTester(
    private val context: Context,
    private val routingManager: LiveChannelRoutingManager,
    private val globalServerManager: GlobalServerManager
) {
    companion object {
        private const val TAG = "AppStartupRouteTester"
        private const val TEST_CHANNEL_ID = 1 // Use channel 1 as the test stream
    }

    @Volatile private var isTestingInProgress = false
    @Volatile private var testingComplete = false
    @Volatile private var cachedResults: List<TestedServerOption> = emptyList()

    /**
     * Start server testing in background (non-blocking)
     */
    @Synchronized
    fun startBackgroundTesting() {
        // Calls are synchronized and the flag is set before the launch, so only one test runs at a time.
        if (isTestingInProgress) {
            Log.d(TAG, "Testing already in progress, skipping")
            return
        }

        // A valid cache marks testing complete without touching cachedResults, so
        // getCachedResults() can still be empty here.
        if (globalServerManager.isAutoRouteCacheValid()) {
            Log.d(TAG, "Auto-route cache still valid, skipping test")
            testingComplete = true
            return
        }

        Log.d(TAG, "🚀 Starting background server testing...")
        isTestingInProgress = true

        // The scope is created per call and not retained, so the test cannot be cancelled and
        // outlives this object; failures are only logged and the finally block always clears the
        // in-progress flag so a later call can start again.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                testAllServersInBackground()
            } catch (e: Exception) {
                Log.e(TAG, "Background testing failed", e)
            } finally {
                isTestingInProgress = false
            }
        }
    }

    /**
     * Test all server combinations and cache results
     */
    private suspend fun testAllServersInBackground() {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Testing all server combinations...")

            // Test all server combinations
            val results = routingManager.testAllServerCombinations(
                username = "dummy",
                channelId = TEST_CHANNEL_ID
            )

            // Results are cached even when none are reachable, so testingComplete can be true with
            // no route selected.
            cachedResults = results
            testingComplete = true

            Log.d(TAG, "✅ Testing complete: ${results.size} servers tested")

            // Find best server
            val bestServer = findBestServer(results)
            if (bestServer != null) {
                // Store best server as auto-selected
                globalServerManager.setAutoSelectedRoute(bestServer)
                Log.d(TAG, "✅ Best route selected: ${bestServer.serverName} Port ${bestServer.port} (${bestServer.latencyMs}ms)")
            } else {
                Log.w(TAG, "⚠️ No working servers found!")
            }
        }
    }

    /**
     * Find the best server from test results
     * Order: lowest priority value first, then fastest response time among working servers
     */
    private fun findBestServer(servers: List<TestedServerOption>): TestedServerOption? {
        // Get all working servers
        val workingServers = servers.filter { it.isReachable }

        if (workingServers.isEmpty()) {
            return null
        }

        // Pick by priority, then by latency (unknown latency last)
        return workingServers.minWithOrNull(
            compareBy<TestedServerOption> { it.priority }.thenBy { it.latencyMs ?: Int.MAX_VALUE }
        )
    }

    /**
     * Manually trigger a fresh test (clears cache)
     */
    fun forceRetest() {
        Log.d(TAG, "Forcing re-test...")
        // If a test is already running, the restart below is skipped and only that running test
        // repopulates these fields.
        testingComplete = false
        cachedResults = emptyList()
        // The route cache is cleared first; otherwise startBackgroundTesting() would see it as
        // valid and skip the test.
        globalServerManager.clearAutoRouteCache()
        startBackgroundTesting()
    }

    /**
     * Check if testing is complete
     */
    fun isTestingComplete(): Boolean = testingComplete

    /**
     * Check if testing is in progress
     */
    fun isTestingInProgress(): Boolean = isTestingInProgress

    /**
     * Get cached test results (if available)
     */
    fun getCachedResults(): List<TestedServerOption> = cachedResults
}
