/*
 * Sends a user's quality report for a channel or other content to the backend as JSON over HTTP.
 * Before sending, it checks for stored credentials, probes connectivity and applies two local rate
 * limits. submitReport runs these gates in order and returns a ReportResult for the first one that
 * fails, so the request is made only when every gate passes. Rate-limit state lives in the private
 * "report_rate_limits" preferences, keyed by username and channel id: a last-report timestamp per
 * channel, plus an hourly window start and a count per user. The count is raised and the channel
 * timestamp set only after the server confirms success, so rejected or failed submissions use up
 * no quota.
 */
package com.example.kayaliott.network

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.config.ServerConfig
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.models.TestedServerOption
import com.google.gson.Gson
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manager for submitting channel quality reports to server
 * Implements 1 report per 10 minutes per channel per user limit
 */
class ChannelReportManager(private val context: Context) {

    companion object {
        private const val TAG = "ChannelReportManager"
        /**
         * Equals 600,000 ms and is compared against the current time minus the stored per-channel
         * timestamp.
         */
        private const val CHANNEL_REPORT_COOLDOWN_MS = 10 * 60 * 1000L // 10 minutes
        /**
         * Caps how many successful reports are counted inside one user's hourly window.
         */
        private const val MAX_REPORTS_PER_HOUR = 10
    }

    /**
     * Holds the keys last_report_<username>_<channelId>, hour_start_<username> and
     * reports_count_<username>, which the rate-limit methods below read and write.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("report_rate_limits", Context.MODE_PRIVATE)

    private val apiService = ApiService(context)
    private val gson = Gson()
    private val routeManager = RouteConnectionManager.getInstance(context)
    private val globalServerManager = GlobalServerManager.getInstance(context)

    /**
     * This client has its own timeouts: 10 s to connect and 15 s to read the report response.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Submit a channel report
     */
    suspend fun submitReport(
        reportType: ReportType,
        channelId: Int,
        channelName: String,
        analyticsTracker: UnifiedAnalyticsTracker?,
        serverInfo: TestedServerOption?,
        contentType: String = "live_channel",
        streamUrl: String? = null
    ): ReportResult = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because the socket probe and the blocking OkHttp execute call
        // would otherwise hold the caller's thread. Any IOException from the request maps to
        // NetworkError, and any other exception, such as a Gson parse failure, maps to
        // ServerError.
        try {
            // Get user credentials
            val authPrefs = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE)
            val username = authPrefs.getString("username", null)
            val password = authPrefs.getString("password", null)

            // A null or empty username or password stops here with AuthError, before any
            // connectivity probe or request.
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                Log.w(TAG, "No credentials available for report")
                return@withContext ReportResult.AuthError("Authentication required. Please log in.")
            }

            // Check connectivity
            val connectivityStatus = checkConnectivity()

            // BACKEND_DOWN yields a ServerError, NO_INTERNET yields a NetworkError, and ONLINE
            // falls through to the rate-limit checks.
            when (connectivityStatus) {
                ConnectivityStatus.NO_INTERNET -> {
                    return@withContext ReportResult.NetworkError(
                        "Unable to Connect\n\n" +
                        "Please check your internet connection and try again.\n\n" +
                        "Your feedback is important to us!"
                    )
                }
                ConnectivityStatus.BACKEND_DOWN -> {
                    return@withContext ReportResult.ServerError(
                        "Service Temporarily Unavailable\n\n" +
                        "Our servers are undergoing maintenance.\n" +
                        "Please try reporting this issue again in a few minutes.\n\n" +
                        "We appreciate your patience!"
                    )
                }
                ConnectivityStatus.ONLINE -> {
                    // Continue with report submission
                }
            }

            // Check channel-specific rate limit (10 min per channel)
            if (!canReportChannel(username, channelId)) {
                // The cooldown check runs before the hourly check, so a repeat report of the same
                // channel gets the per-channel wait even when the hourly quota is also spent.
                val waitSeconds = getSecondsUntilNextChannelReport(username, channelId)
                // Integer division rounds down, and coerceAtLeast stops the message from saying 0
                // minutes: 59 s left becomes 1 minute, and 599 s becomes 9.
                val minutes = (waitSeconds / 60).coerceAtLeast(1)
                val userMessage = "Thank you for your feedback!\n\n" +
                        "You've already reported this channel recently.\n" +
                        "You can report it again in $minutes minutes.\n\n" +
                        "We appreciate your help!"
                return@withContext ReportResult.RateLimited(waitSeconds, userMessage)
            }

            // Check hourly limit (10 reports/hour per user)
            val remainingReports = getRemainingReportsThisHour(username)
            // getRemainingReportsThisHour may reset the stored window when an hour has passed, so
            // this read can also write preferences.
            if (remainingReports <= 0) {
                val waitSeconds = getSecondsUntilHourlyReset(username)
                val minutes = (waitSeconds / 60).coerceAtLeast(1)
                val userMessage =
                    "Thank you for your feedback!\n\n" +
                    "Your recent reports are currently being processed by our team.\n" +
                    "You can submit additional reports in $minutes minutes.\n\n" +
                    "We appreciate your help in improving our service!"
                return@withContext ReportResult.RateLimited(waitSeconds, userMessage)
            }

            // Collect analytics and metrics
            val metrics = analyticsTracker?.currentMetrics?.value
            // An explicitly passed server wins; otherwise the manager's current live server is
            // used. If both are null, the payload falls back to "Unknown",
            // ServerConfig.STREAMING_PORT and 0 ms.
            val currentServer = serverInfo ?: globalServerManager.getCurrentLiveServer()

            // Build report payload
            val reportData = mapOf(
                "session_id" to (analyticsTracker?.sessionId ?: "no-session"),
                "username" to username,
                "password" to password,
                "timestamp" to System.currentTimeMillis(),
                "report_type" to reportType.getApiValue(),
                "content" to mapOf(
                    "type" to contentType,
                    "id" to channelId,
                    "name" to channelName,
                    "stream_url" to (streamUrl ?: "unknown")
                ),
                "server" to mapOf(
                    "name" to (currentServer?.serverName ?: "Unknown"),
                    "real_name" to (currentServer?.serverName ?: "Unknown"),
                    "port" to (currentServer?.port ?: ServerConfig.STREAMING_PORT),
                    "ping_ms" to (currentServer?.latencyMs ?: 0),
                    "selection_mode" to if (globalServerManager.getManualSelection() != null) "manual" else "auto"
                ),
                "metrics" to mapOf(
                    "duration_seconds" to ((metrics?.sessionDuration ?: 0L) / 1000),
                    "bytes_downloaded" to (metrics?.bytesDownloaded ?: 0L),
                    "current_speed_kbps" to (metrics?.currentSpeedKbps ?: 0),
                    "avg_speed_kbps" to (metrics?.avgSpeedKbps ?: 0),
                    "buffering_events" to (metrics?.bufferingEvents ?: 0),
                    "current_resolution" to (metrics?.currentResolution ?: "Unknown")
                ),
                "device" to mapOf(
                    "model" to Build.MODEL,
                    "android_version" to Build.VERSION.RELEASE,
                    "app_version" to "1.14.0",
                    "network_type" to getNetworkType()
                ),
                "experience_score" to (metrics?.experienceScore ?: 0),
                "user_comment" to ""
            )

            // Gson turns the nested maps into nested JSON objects. duration_seconds comes from
            // integer division by 1000, so a sessionDuration of 125400 gives 125.
            val jsonBody = gson.toJson(reportData)
            val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

            // The base URL is fetched from RouteConnectionManager on each call, so a route change
            // takes effect on the next report.
            val apiUrl = "${routeManager.getApiBaseUrl()}/api/v1/reports/channel"
            Log.d(TAG, "Submitting report to $apiUrl: ${reportType.getDisplayName()}")

            val request = Request.Builder()
                .url(apiUrl)
                .post(requestBody)
                .build()

            // use closes the response whether the block returns or throws. The body is read once
            // into a string because an OkHttp body can be consumed only once.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                Log.d(TAG, "Report response: ${response.code} - $responseBody")

                // A 2xx response with a body is parsed as ReportResponse, and the success flag
                // inside that body, not the HTTP status alone, decides the outcome.
                if (response.isSuccessful && responseBody != null) {
                    val result = gson.fromJson(responseBody, ReportResponse::class.java)

                    // Only this branch calls recordReportSubmission, which updates both the
                    // per-channel timestamp and the hourly count.
                    if (result.success) {
                        // Record this report for rate limiting
                        recordReportSubmission(username, channelId)

                        return@withContext ReportResult.Success(
                            result.report_id ?: 0,
                            result.message ?: "Thank you for your report! Our team will investigate this issue."
                        )
                    } else {
                        // Server returned error
                        when (result.error) {
                            "rate_limit_exceeded", "duplicate_report" -> {
                                // Server-side throttling and duplicates both become RateLimited.
                                // When wait_seconds is absent the wait defaults to 600 s, the same
                                // length as the local cooldown.
                                return@withContext ReportResult.RateLimited(
                                    result.wait_seconds ?: 600,
                                    result.message ?: "Please wait before submitting another report."
                                )
                            }
                            "auth_failed" -> {
                                return@withContext ReportResult.AuthError(
                                    result.message ?: "Authentication failed. Please log in again."
                                )
                            }
                            else -> {
                                // Any other error value, including a missing one, becomes a
                                // ServerError.
                                return@withContext ReportResult.ServerError(
                                    result.message ?: "Unable to submit report. Please try again later."
                                )
                            }
                        }
                    }
                } else {
                    // Non-2xx responses land here, and so does a 2xx response with a null body. A
                    // 404 gets its own message; any other code is shown to the user in the text.
                    val userMessage = when (response.code) {
                        404 -> "Reporting feature is being updated.\nPlease try again in a few minutes."
                        else -> "Unable to submit report (Code: ${response.code}).\nPlease try again later."
                    }
                    return@withContext ReportResult.ServerError(userMessage)
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Network error submitting report", e)
            return@withContext ReportResult.NetworkError(
                "Network Error\n\n" +
                "Unable to connect to server.\n" +
                "Please check your connection and try again."
            )
        } catch (e: Exception) {
            // Catch order matters here: IOException must come first, or this broader handler would
            // absorb network failures as server errors.
            Log.e(TAG, "Error submitting report", e)
            return@withContext ReportResult.ServerError(
                "An error occurred.\n" +
                "Please try again later."
            )
        }
    }

    /**
     * Check if user can report a channel (10-min cooldown per channel)
     */
    fun canReportChannel(username: String, channelId: Int): Boolean {
        // A missing key reads as 0, so for a channel never reported the gap is the whole current
        // time, far above the cooldown, and the report is allowed.
        val key = "last_report_${username}_$channelId"
        val lastReportTime = prefs.getLong(key, 0)
        val now = System.currentTimeMillis()

        // Example: with the last report at T, at T+540,000 ms the gap of 540,000 is below 600,000,
        // so this returns false; at exactly T+600,000 it returns true.
        return (now - lastReportTime) >= CHANNEL_REPORT_COOLDOWN_MS
    }

    /**
     * Get remaining reports this hour (out of 10)
     */
    fun getRemainingReportsThisHour(username: String): Int {
        val now = System.currentTimeMillis()
        // A user with no stored window gets hourStart 0, which counts as expired, so the first
        // call opens a window starting now.
        val hourStart = prefs.getLong("hour_start_$username", 0)
        val count = prefs.getInt("reports_count_$username", 0)

        // If more than 1 hour has passed, reset counter
        if (now - hourStart >= 60 * 60 * 1000L) {
            // apply writes both keys asynchronously. The window therefore restarts when this query
            // runs after expiry, not when the next report is recorded.
            prefs.edit()
                .putLong("hour_start_$username", now)
                .putInt("reports_count_$username", 0)
                .apply()
            return MAX_REPORTS_PER_HOUR
        }

        // The result is not clamped: a count above the cap gives a negative number, which
        // submitReport treats the same as zero.
        return MAX_REPORTS_PER_HOUR - count
    }

    /**
     * Get seconds until next channel report allowed
     */
    fun getSecondsUntilNextChannelReport(username: String, channelId: Int): Int {
        // Uses the same arithmetic as canReportChannel. Example: a report 450,000 ms ago leaves
        // 150,000 ms, returned as 150 s. A channel never reported, or past its cooldown, returns
        // 0.
        val key = "last_report_${username}_$channelId"
        val lastReportTime = prefs.getLong(key, 0)
        val now = System.currentTimeMillis()

        val timeSinceLastReport = now - lastReportTime
        val timeRemaining = CHANNEL_REPORT_COOLDOWN_MS - timeSinceLastReport

        return if (timeRemaining > 0) (timeRemaining / 1000).toInt() else 0
    }

    /**
     * Get seconds until hourly reset
     */
    private fun getSecondsUntilHourlyReset(username: String): Int {
        // Measured from the stored window start; with no window stored, hourStart is 0 and the
        // result is 0.
        val hourStart = prefs.getLong("hour_start_$username", 0)
        val now = System.currentTimeMillis()

        val timeSinceHourStart = now - hourStart
        // 3,600,000 fits in an Int and is widened to Long for the subtraction. Example: a window
        // opened 45 minutes ago leaves 900 s.
        val timeRemaining = (60 * 60 * 1000) - timeSinceHourStart

        return if (timeRemaining > 0) (timeRemaining / 1000).toInt() else 0
    }

    /**
     * Record report submission for rate limiting
     */
    private fun recordReportSubmission(username: String, channelId: Int) {
        val now = System.currentTimeMillis()
        // An existing window start is kept unchanged, so recording a report never extends the
        // current hour; only the count grows.
        val hourStart = prefs.getLong("hour_start_$username", 0)
        val count = prefs.getInt("reports_count_$username", 0)

        // Start the hourly window if none has been recorded yet
        val newHourStart = if (hourStart == 0L) now else hourStart
        val newCount = count + 1

        // All three values go through one editor and one apply, so they change together in memory
        // and reach disk in the background.
        prefs.edit()
            .putLong("last_report_${username}_$channelId", now)
            .putLong("hour_start_$username", newHourStart)
            .putInt("reports_count_$username", newCount)
            .apply()

        Log.d(TAG, "Recorded report: $username, channel $channelId ($newCount/$MAX_REPORTS_PER_HOUR this hour)")
    }

    /**
     * Connectivity check with a ping test
     */
    suspend fun checkConnectivity(): ConnectivityStatus = withContext(Dispatchers.IO) {
        // Works in two stages: the system's view of the active network must report internet
        // capability, then a TCP connect must succeed within 3000 ms.
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // With no active network the capabilities are null, which is treated as having no
            // internet.
            val hasInternet = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

            if (!hasInternet) {
                return@withContext ConnectivityStatus.NO_INTERNET
            }

            // Connection test to verify real internet connection (Google DNS, its TCP port: ICMP may be blocked)
            try {
                // Connects to ServerConfig.hostOverride when it is set. Socket.use closes the
                // socket after the attempt either way, and any failure, including a timeout, is
                // logged and falls through to NO_INTERNET.
                Socket().use { it.connect(InetSocketAddress(ServerConfig.hostOverride ?: "8.8.8.8", 53), 3000) }
                return@withContext ConnectivityStatus.ONLINE
            } catch (e: Exception) {
                Log.w(TAG, "Ping test failed", e)
            }

            // Ping failed but has internet
            ConnectivityStatus.NO_INTERNET
        } catch (e: Exception) {
            // Exceptions thrown by the system connectivity calls also map to NO_INTERNET instead
            // of reaching submitReport.
            Log.e(TAG, "Connectivity check failed", e)
            ConnectivityStatus.NO_INTERNET
        }
    }

    /**
     * Get network type (WiFi, Cellular, etc.)
     */
    private fun getNetworkType(): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        // Transports are checked in the order WiFi, Cellular, Ethernet, so a network that reports
        // several gets the first match. Null capabilities, meaning no active network, give
        // "Unknown".
        return when {
            capabilities == null -> "Unknown"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Other"
        }
    }
}
