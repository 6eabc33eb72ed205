package com.example.kayaliott.utils

import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Real-time ping updater that runs in background
 * Updates all servers every 3 seconds with actual ping measurements
 * Tests each unique server only once, then applies to all ports
 */
class RealTimePingUpdater(
    initialServers: List<TestedServerOption>
) {
    private val _serversFlow = MutableStateFlow(initialServers)
    val serversFlow: StateFlow<List<TestedServerOption>> = _serversFlow

    private var updateJob: Job? = null
    private var isRunning = false
    
    private val pingClient = OkHttpClient.Builder()
        .connectTimeout(2000, TimeUnit.MILLISECONDS)
        .readTimeout(2000, TimeUnit.MILLISECONDS)
        .build()

    companion object {
        private const val TAG = "RealTimePingUpdater"
        private const val UPDATE_INTERVAL_MS = 3000L // 3 seconds
    }

    /**
     * Start continuous ping updates
     * Guards against double-starts
     */
    fun startUpdating() {
        // Skip if already running
        if (isRunning) {
            Log.d(TAG, "Already updating, skipping")
            return
        }

        Log.d(TAG, "🚀 Starting real-time ping updates (every ${UPDATE_INTERVAL_MS}ms)")
        isRunning = true

        // The scope is never stored, so this job is the only handle to stop the loop; stopUpdating
        // cancels it through updateJob.
        updateJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // isRunning is checked too so a stop takes effect at the next iteration even
                // before cancellation reaches a suspension point.
                while (isActive && isRunning) {
                    try {
                        updateAllServers()
                        delay(UPDATE_INTERVAL_MS)
                    } catch (e: CancellationException) {
                        // Cancellation must escape the inner catch, otherwise the generic
                        // Exception handler would swallow it and the loop would keep running.
                        throw e // Re-throw to exit properly
                    } catch (e: Exception) {
                        // Any other failure skips the delay, so repeated errors retry immediately
                        // rather than every 3 seconds.
                        Log.e(TAG, "Error during ping update", e)
                        // Continue to next iteration without delay
                    }
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "Update loop cancelled")
            }
        }
    }

    /**
     * Stop updates
     * Properly cleans up the job
     */
    fun stopUpdating() {
        Log.d(TAG, "⏹️ Stopping ping updates")
        isRunning = false
        updateJob?.cancel()
        updateJob = null
    }

    /**
     * Update all servers with real-time ping measurements
     * Groups servers by name and tests each unique server only once
     * Then applies the result to all ports of that server
     */
    private suspend fun updateAllServers(): Int = coroutineScope {
        val currentServers = _serversFlow.value

        // Group servers by their name (unique servers vs. multiple ports)
        val serverGroups = currentServers
            .groupBy { it.serverName }

        // Test each unique server once on its first available port
        val serverLatencies = mutableMapOf<String, Int?>()

        // One probe per distinct serverName, all in parallel; with 4 entries across 2 names only 2
        // requests go out per round.
        val testJobs = serverGroups.keys.map { serverName ->
            async(Dispatchers.IO) {
                // Test on the first available port for this server
                val testServer = serverGroups[serverName]!!.first()
                val latency = measureLatency(testServer)
                return@async serverName to latency
            }
        }

        testJobs.awaitAll().forEach { (serverName, latency) ->
            serverLatencies[serverName] = latency
        }

        // Apply the measured latency to ALL ports of each server
        val updatedServers = currentServers.map { server ->
            val latency = serverLatencies[server.serverName]
            // A null latency marks every entry of that name unreachable with "Timeout", including
            // HTTP error responses, not only timeouts.
            server.copy(
                latencyMs = latency,
                isReachable = latency != null,
                testedAt = System.currentTimeMillis(),
                errorMessage = if (latency == null) "Timeout" else null
            )
        }

        // The whole list is replaced at once so collectors never see a half-updated round.
        _serversFlow.value = updatedServers
        Log.d(TAG, "✅ Updated ${serverGroups.size} unique servers (shared across ${updatedServers.size} ports)")
    }

    /**
     * Measure latency to a single server
     * Returns milliseconds or null if timeout/unreachable
     */
    private suspend fun measureLatency(server: TestedServerOption): Int? = withContext(Dispatchers.IO) {
        try {
            val checkUrl = "${server.baseUrl}:${server.port}/check"
            // Timing covers connect plus headers; with 2000 ms connect and read limits a slow
            // server yields null, not a large value.
            val startTime = System.currentTimeMillis()

            val request = Request.Builder().url(checkUrl).get().build()
            val response = pingClient.newCall(request).execute()
            // Closed before checking the status; isSuccessful and code stay readable after close
            // and the connection is released early.
            response.close()

            // Only 2xx counts as reachable; other statuses give null like a failed connection.
            if (response.isSuccessful) {
                val latency = (System.currentTimeMillis() - startTime).toInt()
                Log.d(TAG, "  ${server.serverName} Port ${server.port}: ${latency}ms")
                return@withContext latency
            } else {
                Log.d(TAG, "  ${server.serverName} Port ${server.port}: ❌ HTTP ${response.code}")
                return@withContext null
            }
        } catch (e: Exception) {
            Log.d(TAG, "  ${server.serverName} Port ${server.port}: ❌ ${e.message}")
            return@withContext null
        }
    }

    /**
     * Get current servers list
     */
    fun getCurrentServers(): List<TestedServerOption> = _serversFlow.value

    /**
     * Check if updating
     */
    fun isUpdating(): Boolean = isRunning

    /**
     * Cleanup
     */
    fun dispose() {
        stopUpdating()
    }
}
