/*
 * Sends periodic JSON playback reports for one analytics session to the backend, and stops them
 * after repeated failures. startHeartbeat sends one report at once, then starts an IO coroutine
 * loop that sends "regular" reports every HEARTBEAT_INTERVAL. stopHeartbeat cancels that loop and
 * sends a final "stop" report. Each report is built in sendHeartbeatAsync from the tracker's
 * metrics, the current live server, stored credentials and the device's network type, then posted
 * with OkHttp. The replies share failureCount with handleFailure, which cancels the loop once the
 * count reaches MAX_FAILURES, and successful bodies go to handleHeartbeatResponse.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.util.Log
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.network.RouteConnectionManager
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manages periodic heartbeat to backend server
 * Sends real-time playback metrics every 5 seconds
 */
class HeartbeatManager(private val context: Context) {
    
    private val apiService = ApiService(context)
    /**
     * Holds the periodic loop started by startHeartbeat. It is null before the first start, after
     * stopHeartbeat, and after handleFailure cancels the loop, and isRunning reads it.
     */
    private var heartbeatJob: Job? = null
    
    private val gson = Gson()
    private val routeManager = RouteConnectionManager.getInstance(context)
    private val globalServerManager = GlobalServerManager.getInstance(context)
    
    // HTTP client with reasonable timeout
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    
    // Heartbeat configuration
    private val HEARTBEAT_INTERVAL = 5000L // 5 seconds
    /**
     * This counts consecutive failures, because any successful response resets failureCount to
     * zero.
     */
    private val MAX_FAILURES = 3 // Stop after 3 consecutive failures
    
    /**
     * OkHttp callbacks change this counter from background threads. Only a successful response
     * resets it, and startHeartbeat leaves it unchanged.
     */
    private var failureCount = 0
    
    companion object {
        private const val TAG = "HeartbeatManager"
    }
    
    /**
     * Start sending heartbeats for active session
     */
    fun startHeartbeat(tracker: UnifiedAnalyticsTracker, heartbeatType: String = "start") {
        Log.d(TAG, "Starting heartbeat for session ${tracker.sessionId}")
        
        // Send immediate heartbeat with start type
        sendHeartbeatAsync(tracker, heartbeatType)
        
        // Start periodic heartbeat
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            // The immediate send above covers time zero, so the loop waits one interval first.
            // With 5000 ms, reports go out at 0 s, 5 s, 10 s and so on.
            delay(HEARTBEAT_INTERVAL) // Wait for first interval
            
            // isActive turns false once stopHeartbeat or handleFailure cancels the job. A
            // cancelled delay also ends the loop at its next suspension.
            while (isActive) {
                sendHeartbeatAsync(tracker, "regular")
                delay(HEARTBEAT_INTERVAL)
            }
        }
    }
    
    /**
     * Stop heartbeat and send final update
     */
    fun stopHeartbeat(tracker: UnifiedAnalyticsTracker) {
        Log.d(TAG, "Stopping heartbeat for session ${tracker.sessionId}")
        
        // Cancelling first keeps the loop from launching more regular reports. The stop report
        // runs in its own coroutine, so the cancelled job does not affect it.
        heartbeatJob?.cancel()
        heartbeatJob = null
        
        // Send final heartbeat with stop type
        sendHeartbeatAsync(tracker, "stop")
    }
    
    /**
     * Returns at once and does its work in a new IO coroutine that is not a child of heartbeatJob,
     * so cancelling the loop never aborts a send already started. An exception while building or
     * enqueuing the request is only logged and does not count as a failure.
     */
    private fun sendHeartbeatAsync(tracker: UnifiedAnalyticsTracker, heartbeatType: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Update metrics from tracker
                tracker.updateMetrics()
                val metrics = tracker.currentMetrics.value
                
                // Get current server info
                val currentServer = globalServerManager.getCurrentLiveServer()
                
                // Get real credentials from SharedPreferences
                val prefs = context.getSharedPreferences("iptv_auth", android.content.Context.MODE_PRIVATE)
                // Credentials are read from the "iptv_auth" preferences on every send. If either
                // one is missing or empty, the report is skipped and failureCount is not touched.
                val realUsername = prefs.getString("username", null)
                val realPassword = prefs.getString("password", null)
                
                // Skip if no credentials available
                if (realUsername.isNullOrEmpty() || realPassword.isNullOrEmpty()) {
                    Log.w(TAG, "No credentials available for heartbeat")
                    // This leaves only this send's coroutine. The periodic loop keeps running, so
                    // a later tick can report once credentials are stored.
                    return@launch
                }
                
                // Prepare heartbeat data
                val heartbeatData = mapOf(
                    "session_id" to tracker.sessionId,
                    "username" to realUsername,
                    "password" to realPassword,
                    "timestamp" to System.currentTimeMillis(),
                    "app_version" to "1.16.14",
                    "player_version" to "AndroidXMedia3/1.2.1",
                    
                    "channel_id" to metrics.channelId,
                    "content" to mapOf(
                        "type" to metrics.contentType,
                        "id" to metrics.contentId
                    ),
                    
                    "server" to mapOf(
                        "name" to (currentServer?.serverName ?: "Unknown"),
                        "server_id" to (currentServer?.serverId ?: "unknown"),
                        "base_url" to (currentServer?.baseUrl ?: "unknown"),
                        "port" to (currentServer?.port ?: ServerConfig.STREAMING_PORT),
                        "ping_ms" to (currentServer?.latencyMs ?: 0),
                        "selection_mode" to if (globalServerManager.getManualSelection() != null) "manual" else "auto"
                    ),
                    
                    "metrics" to mapOf(
                        "duration_seconds" to (metrics.sessionDuration / 1000),
                        "current_position_seconds" to (metrics.currentPositionMs / 1000),
                        "bytes_downloaded" to metrics.bytesDownloaded,
                        "current_speed_kbps" to metrics.currentSpeedKbps,
                        "avg_speed_kbps" to metrics.avgSpeedKbps,
                        "buffering_events" to metrics.bufferingEvents,
                        "current_resolution" to metrics.currentResolution
                    ),
                    
                    "device" to mapOf(
                        "model" to android.os.Build.MODEL,
                        "network_type" to getNetworkType()
                    ),
                    
                    "experience_score" to metrics.experienceScore,
                    "heartbeat_type" to heartbeatType  // start, regular, stop
                )
                
                // Convert to JSON
                val json = gson.toJson(heartbeatData)
                // When getCurrentLiveServer returns null, the server block falls back to
                // placeholder name and id strings, ServerConfig.STREAMING_PORT and a ping of 0.
                // selection_mode is "manual" only when getManualSelection is non-null. Gson turns
                // the nested maps into nested JSON objects.
                val requestBody = json.toRequestBody("application/json".toMediaType())
                
                // Send to backend via HTTP
                val url = "${routeManager.getApiBaseUrl()}/api/v1/analytics/heartbeat"
                // The base URL is fetched from routeManager on each send, so a route change takes
                // effect from the next heartbeat.
                Log.d(TAG, "Sending ${heartbeatType} heartbeat to $url")
                Log.d(TAG, "Session: ${tracker.sessionId}, Duration: ${metrics.sessionDuration / 1000}s")
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
                
                // Send request
                client.newCall(request).enqueue(object : okhttp3.Callback {
                    // OkHttp runs this callback on its own thread, outside the coroutine that
                    // enqueued the call.
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // use closes the response, and its body, after this block, including on
                        // the error paths.
                        response.use { resp ->
                            if (resp.isSuccessful) {
                                failureCount = 0 // Reset failure count on success
                                // The body is read only for successful codes. A null body makes
                                // handleHeartbeatResponse return without parsing.
                                val responseBody = resp.body?.string()
                                Log.d(TAG, "Heartbeat sent successfully")
                                
                                // Handle any commands from server
                                handleHeartbeatResponse(responseBody)
                            } else {
                                Log.w(TAG, "Heartbeat failed with code: ${resp.code}")
                                // Don't count as failure for 404 (endpoint not available yet)
                                if (resp.code == 404) {
                                    // A 404 neither increments nor resets failureCount, so the
                                    // loop keeps running against a missing endpoint.
                                    Log.i(TAG, "Analytics endpoint not available yet")
                                } else {
                                    // Any other non-2xx code, for example a 500, counts toward
                                    // MAX_FAILURES.
                                    handleFailure()
                                }
                            }
                        }
                    }
                    
                    // Every IOException counts as a failure, including connect timeouts (5 s),
                    // read timeouts (10 s) and DNS errors. Only the log level depends on the
                    // message text.
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        // Don't spam logs for connection failures
                        if (e.message?.contains("Failed to connect") == true ||
                            e.message?.contains("Unable to resolve host") == true) {
                            Log.d(TAG, "Backend not reachable for heartbeat")
                        } else {
                            Log.e(TAG, "Heartbeat error", e)
                        }
                        handleFailure()
                    }
                })
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send heartbeat", e)
            }
        }
    }
    
    /**
     * Parses a successful reply as HeartbeatResponse and acts on its commands. Any parse or
     * handling exception is logged and ignored, so a bad reply never affects failureCount.
     */
    private fun handleHeartbeatResponse(responseBody: String?) {
        if (responseBody == null) return
        
        try {
            // Parse response for any commands
            val response = gson.fromJson(responseBody, HeartbeatResponse::class.java)
            
            // A reply without a commands object does nothing beyond the parse.
            response.commands?.let { commands ->
                // Handle server switch command
                commands.force_server_change?.let { newServerId ->
                    Log.d(TAG, "Server change requested: $newServerId")
                    // TODO: Implement server switch logic
                }
                
                // Handle message display
                commands.show_message?.let { message ->
                    Log.d(TAG, "Message from server: $message")
                    // Show toast (must run on main thread)
                    CoroutineScope(Dispatchers.Main).launch {
                        // The toast is posted on the main dispatcher because onResponse runs on a
                        // background thread. It uses the context given to the constructor.
                        android.widget.Toast.makeText(
                            context, 
                            message, 
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }
                
                // Handle quality adjustment
                commands.adjust_quality?.let { targetQuality ->
                    Log.d(TAG, "Quality adjustment requested: $targetQuality")
                    // TODO: Implement quality adjustment
                }
                
                // Handle playback control
                commands.stop_playback?.let { shouldStop ->
                    if (shouldStop) {
                        Log.w(TAG, "Stop playback requested by server")
                        // TODO: Implement playback stop
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse heartbeat response", e)
        }
    }
    
    /**
     * Example: a 500, then a timeout, then a 503 raise the count to 3, and the loop is cancelled.
     * A 404 or a skipped send in between changes nothing. Failed "start" and "stop" reports go
     * through this same counter.
     */
    private fun handleFailure() {
        failureCount++
        
        if (failureCount >= MAX_FAILURES) {
            Log.w(TAG, "Max heartbeat failures reached ($MAX_FAILURES), stopping heartbeat")
            // Only the loop stops here. Sends already launched still finish and may call this
            // again, and cancelling an already cancelled or null job has no effect.
            heartbeatJob?.cancel()
            heartbeatJob = null
        }
    }
    
    private fun getNetworkType(): String {
        // Inspects the active network's capabilities. With no active network, capabilities is null
        // and the result is "Unknown". WiFi is checked before cellular, so a network reporting
        // both transports is labeled "WiFi".
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        
        return when {
            capabilities == null -> "Unknown"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Other"
        }
    }
    
    /**
     * Check if heartbeat is active
     */
    fun isRunning(): Boolean = heartbeatJob?.isActive == true
}
