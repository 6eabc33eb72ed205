/*
 * Measures round-trip time to one server's /check endpoint on a background coroutine and publishes
 * the result through a StateFlow. startUpdating launches a loop on Dispatchers.IO that measures
 * once right away and then every 10 seconds. Each result, including null for a failed or timed-out
 * check, replaces the flow's value. stopUpdating, also reached through dispose, clears the running
 * flag and cancels the job. The flow starts with the latency the server already carried.
 */
package com.example.kayaliott.utils

import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * QuickPingUpdater - Lightweight ping updater with 10-second intervals
 */
class QuickPingUpdater(
    private val server: TestedServerOption
) {
    companion object {
        private const val TAG = "QuickPingUpdater"
        private const val UPDATE_INTERVAL_MS = 10000L // 10 seconds
    }

    private var updateJob: Job? = null
    /**
     * Checked by startUpdating to refuse a second loop and by the loop condition, so clearing it
     * ends the loop at its next check.
     */
    private var isRunning = false
    
    // OkHttpClient for quick ping checks
    private val pingClient = OkHttpClient.Builder()
        .connectTimeout(2000, TimeUnit.MILLISECONDS)
        .readTimeout(2000, TimeUnit.MILLISECONDS)
        .build()
    
    // StateFlow for current ping value
    private val _pingFlow = MutableStateFlow<Int?>(server.latencyMs)
    /**
     * Read-only view for observers; null means the latest check failed, or no latency was known at
     * construction.
     */
    val pingFlow: StateFlow<Int?> = _pingFlow
    
    /**
     * Start periodic updates every 10 seconds
     */
    fun startUpdating() {
        if (isRunning) {
            Log.d(TAG, "Already updating, skipping")
            return
        }
        
        Log.d(TAG, "🚀 Starting quick ping updates for ${server.serverName} Port ${server.port} (every ${UPDATE_INTERVAL_MS}ms)")
        isRunning = true
        
        // A fresh scope is built on each start and is not tied to any lifecycle, so the loop runs
        // until stopUpdating or dispose cancels it.
        updateJob = CoroutineScope(Dispatchers.IO).launch {
            // Update immediately on start
            updatePing()
            
            // Then update periodically
            while (isActive && isRunning) {
                // Cancellation during delay surfaces as CancellationException and ends the loop;
                // any other exception is logged and the loop keeps going.
                try {
                    delay(UPDATE_INTERVAL_MS)
                    updatePing()
                } catch (e: CancellationException) {
                    Log.d(TAG, "Update loop cancelled")
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Error during ping update", e)
                }
            }
        }
    }
    
    /**
     * Stop periodic updates
     */
    fun stopUpdating() {
        Log.d(TAG, "⏹️ Stopping quick ping updates")
        isRunning = false
        updateJob?.cancel()
        updateJob = null
    }
    
    /**
     * Perform a single ping update
     */
    private suspend fun updatePing() {
        val latency = measureLatency()
        // Written even when null, so a failed check replaces the last good value.
        _pingFlow.value = latency
        
        if (latency != null) {
            Log.d(TAG, "✅ ${server.serverName} Port ${server.port}: ${latency}ms")
        } else {
            Log.d(TAG, "❌ ${server.serverName} Port ${server.port}: Timeout")
        }
    }
    
    /**
     * Measure latency to the server using /check endpoint
     */
    private suspend fun measureLatency(): Int? {
        return withContext(Dispatchers.IO) {
            try {
                val checkUrl = "${server.baseUrl}:${server.port}/check"
                
                // Times everything until execute returns, including connection setup: a start at
                // 1000 ms and a return at 1085 ms gives 85.
                val startTime = System.currentTimeMillis()
                val request = Request.Builder()
                    .url(checkUrl)
                    .get()
                    .build()
                
                val response = pingClient.newCall(request).execute()
                
                // Closing first is enough because isSuccessful only reads the status code (200 to
                // 299), never the body.
                response.close()
                
                if (response.isSuccessful) {
                    (System.currentTimeMillis() - startTime).toInt()
                } else {
                    null
                }
            } catch (e: Exception) {
                // Timeouts after 2 seconds, malformed URLs and network errors all become null.
                null
            }
        }
    }
    
    /**
     * Get current update state
     */
    fun isUpdating(): Boolean = isRunning
    
    /**
     * Get current ping value
     */
    fun getCurrentPing(): Int? = _pingFlow.value
    
    /**
     * Clean up resources
     */
    fun dispose() {
        stopUpdating()
    }
}
