/*
 * Measures how a server route performs and reports the results over HTTP, running every blocking
 * call on the IO dispatcher. pingRoute sends repeated HEAD requests to a health path and folds the
 * replies into a RouteMetrics with average latency, spread and loss percentage.
 * measureDownloadSpeed streams a capped amount of a file from the speed-test port and turns bytes
 * and elapsed time into megabits per second. getHopCount and submitSpeedTestResults read and post
 * JSON on that same port, and each turns any exception into 0 or false instead of throwing. The
 * last two helpers need no network: they rate a ping and speed pair and label a route by its
 * position in ServerConfig.routes.
 */
package com.example.kayaliott.network

import android.content.Context
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.config.ServerRoute
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Network diagnostics and measurement utilities
 */
class NetworkDiagnostics(private val context: Context) {
    
    /**
     * Ping test for a route (HTTP HEAD request)
     */
    suspend fun pingRoute(route: ServerRoute, attempts: Int = ServerConfig.PING_TEST_ATTEMPTS): RouteMetrics {
        // Switching to Dispatchers.IO lets callers start this from a main-thread coroutine while
        // the blocking connection work runs elsewhere.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Only successful round-trip times are stored here, and every other attempt adds to
            // packetLoss, so after the loop pingTimes.size plus packetLoss equals attempts.
            val pingTimes = mutableListOf<Long>()
            var packetLoss = 0
            
            repeat(attempts) { attempt ->
                val startTime = System.currentTimeMillis()
                try {
                    val url = URL(route.getBaseUrl(ServerConfig.API_PORT) + ServerConfig.HEALTH_CHECK_PATH)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = ServerConfig.PING_TEST_TIMEOUT.toInt()
                    connection.readTimeout = ServerConfig.PING_TEST_TIMEOUT.toInt()
                    connection.requestMethod = "HEAD"
                    
                    // Reading responseCode sends the request and waits for the status line, so the
                    // measured time covers connecting as well as the server's reply.
                    val responseCode = connection.responseCode
                    val responseTime = System.currentTimeMillis()
                    // Success and redirect codes count as replies, while 4xx and 5xx count as lost
                    // even though the server answered.
                    if (responseCode in 200..399) {
                        pingTimes.add(responseTime - startTime)
                    } else {
                        packetLoss++
                    }
                    connection.disconnect()
                } catch (e: Exception) {
                    // Timeouts, lookup failures and bad URLs all end here and count as one lost
                    // attempt.
                    packetLoss++
                }
                
                // The 100 ms pause comes after startTime has been used, so it never adds to a
                // measured time, and it is skipped after the final attempt.
                if (attempt < attempts - 1) {
                    kotlinx.coroutines.delay(100) // Small delay between pings
                }
            }
            
            // If no attempt succeeded, the latency is reported as 9999, which ranks the route
            // behind any real measurement.
            val avgLatency = if (pingTimes.isNotEmpty()) pingTimes.average().toLong() else 9999L
            // Jitter is the spread between the slowest and fastest reply: times of 40, 55 and 48
            // ms give 15 ms, and fewer than two samples give 0.
            val jitter = if (pingTimes.size > 1) {
                pingTimes.maxOrNull()!! - pingTimes.minOrNull()!!
            } else 0L
            
            // Loss is a percentage, so 3 failures out of 4 attempts gives 75.0. isReachable is
            // still true in that case and is false only when every attempt failed.
            RouteMetrics(
                routeId = route.routeId,
                pingMs = avgLatency,
                jitterMs = jitter,
                packetLoss = (packetLoss.toFloat() / attempts * 100),
                isReachable = packetLoss < attempts
            )
        }
    }
    
    /**
     * Measure download speed
     * Downloads a small file and measures throughput
     */
    suspend fun measureDownloadSpeed(route: ServerRoute): Double {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(route.getBaseUrl(ServerConfig.SPEEDTEST_PORT) + ServerConfig.SPEED_TEST_FILE_PATH)
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = ServerConfig.SPEED_TEST_TIMEOUT.toInt()
                connection.readTimeout = ServerConfig.SPEED_TEST_TIMEOUT.toInt()
                
                // The connection opens when inputStream is first read, after this timestamp, so
                // the duration includes connecting and waiting for headers.
                val startTime = System.currentTimeMillis()
                val buffer = ByteArray(8192)
                var totalBytes = 0L
                var bytesRead: Int
                
                // Reading stops at end of stream or once more than 4 MiB has arrived, so the total
                // can pass 4 MiB by at most one 8192-byte buffer.
                connection.inputStream.use { inputStream ->
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        totalBytes += bytesRead
                        // Stop after 4MB
                        if (totalBytes > 4 * 1024 * 1024) break
                    }
                }
                
                val endTime = System.currentTimeMillis()
                // The timestamps are in milliseconds, so a transfer shorter than 1 ms gives 0
                // seconds and takes the 0.0 branch below.
                val durationSeconds = (endTime - startTime) / 1000.0
                
                // Example: 4,194,304 bytes is 4 MiB, or 32 megabits, and over 2.0 s that gives
                // 16.0 Mbps.
                if (durationSeconds > 0) {
                    (totalBytes / (1024.0 * 1024.0)) * 8 / durationSeconds
                } else {
                    0.0
                }
            } catch (e: Exception) {
                0.0
            } finally {
                // The finally block disconnects on both the success and the failure path.
                connection?.disconnect()
            }
        }
    }
    
    /**
     * Get route hop count from server API
     */
    suspend fun getHopCount(
        route: ServerRoute,
        username: String,
        password: String
    ): Int {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                // Both values are URL-encoded, so characters such as & or spaces cannot break the
                // query string.
                val url = URL(route.getBaseUrl(ServerConfig.SPEEDTEST_PORT) + ServerConfig.NETWORK_STATS_PATH + "?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}")
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                
                val json = JSONObject(response)
                
                // A missing or non-numeric hop_count also yields 0, the same value the catch block
                // returns, so callers cannot tell "no data" from "request failed".
                json.optInt("hop_count", 0)
            } catch (e: Exception) {
                0 // Return 0 if hop count unavailable
            } finally {
                connection?.disconnect()
            }
        }
    }
    
    /**
     * Submit speed test results to API
     */
    suspend fun submitSpeedTestResults(
        username: String,
        password: String,
        route: ServerRoute,
        downloadSpeedMbps: Double,
        latencyMs: Long,
        hopCount: Int,
        testFileSize: String,
        testDurationSeconds: Double,
        deviceInfo: Map<String, String>,
        connectionType: String,
        success: Boolean,
        errorMessage: String? = null
    ): Boolean {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val url = URL(route.getBaseUrl(ServerConfig.SPEEDTEST_PORT) + "/speedtest/results")
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                
                // deviceInfo is sent as a nested JSON object, and error_message is included only
                // when it is non-null.
                val jsonData = JSONObject().apply {
                    put("username", username)
                    put("password", password)
                    put("test_timestamp", getCurrentTimestamp())
                    put("download_speed_mbps", downloadSpeedMbps)
                    put("latency_ms", latencyMs)
                    put("hop_count", hopCount)
                    put("test_file_size", testFileSize)
                    put("test_duration_seconds", testDurationSeconds)
                    put("device_info", JSONObject(deviceInfo))
                    put("connection_type", connectionType)
                    put("result_status", if (success) "success" else "failed")
                    if (errorMessage != null) {
                        put("error_message", errorMessage)
                    }
                }
                
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                connection.outputStream.use { os ->
                    val input = jsonData.toString().toByteArray(Charsets.UTF_8)
                    os.write(input)
                }
                
                val responseCode = connection.responseCode
                connection.disconnect()
                
                // Only 2xx means accepted here, whereas pingRoute also counts 3xx as a reply.
                responseCode in 200..299
            } catch (e: Exception) {
                // The failure is printed to stdout and the caller receives false.
                println("NetworkDiagnostics: Failed to submit speed test results: ${e.message}")
                false
            }
        }
    }
    
    
    /**
     * Get current timestamp in ISO8601 format
     */
    private fun getCurrentTimestamp(): String {
        // A new formatter is made on each call. The literal 'Z' is accurate only because the next
        // line sets the zone to UTC.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(java.util.Date())
    }
    
    /**
     * Get connection quality rating
     */
    fun getConnectionQuality(pingMs: Long, downloadSpeedMbps: Double): String {
        // Branches are checked in order and each needs both limits. For example, 40 ms with 4.0
        // Mbps fails "Excellent" on speed and gives "Good", while 30 ms with 0.5 Mbps gives
        // "Poor".
        return when {
            pingMs < 50 && downloadSpeedMbps > 5.0 -> "Excellent"
            pingMs < 100 && downloadSpeedMbps > 3.0 -> "Good"
            pingMs < 200 && downloadSpeedMbps > 1.0 -> "Fair"
            else -> "Poor"
        }
    }
    
    /**
     * Get route name from the route's position in the configured routes
     */
    fun getRouteName(route: ServerRoute): String {
        // indexOf matches by equals and the label is 1-based, so the third route becomes "Route 3"
        // and a route not in the list becomes "Unknown Route".
        val index = ServerConfig.routes.indexOf(route)
        return if (index >= 0) "Route ${index + 1}" else "Unknown Route"
    }
}
