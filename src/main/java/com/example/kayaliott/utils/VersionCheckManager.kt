package com.example.kayaliott.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.util.DebugLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * VersionCheckManager - Checks for app updates from the backend API
 *
 * Features:
 * - Queries version_check.php endpoint
 * - 4-hour interval between successful checks
 * - Dismissal tracking (saves user preferences)
 * - Graceful error handling (no app crash on network issues)
 */
class VersionCheckManager(private val context: Context) {
    companion object {
        private const val PREF_NAME = "version_check_prefs"
        private const val PREF_LAST_CHECK = "last_check_timestamp"
        private const val PREF_LAST_ERROR = "last_error_timestamp"
        private const val PREF_DISMISSED_VERSION = "dismissed_version"
        private const val VERSION_CHECK_PATH = "/api/version_check.php"
        /**
         * A successful check suppresses further checks for this long. ERROR_EXTENSION_MS is not
         * read anywhere in this class.
         */
        private const val CHECK_INTERVAL_MS = 4 * 60 * 60 * 1000L // 4 hours
        private const val ERROR_RETRY_INTERVAL_MS = 60 * 60 * 1000L // 1 hour after error
        private const val ERROR_EXTENSION_MS = 4 * 60 * 60 * 1000L // 4 hours after error
        private const val TIMEOUT_MS = 10000 // 10 seconds
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val routeManager: RouteConnectionManager = RouteConnectionManager.getInstance(context)

    /**
     * Update info data class
     */
    data class UpdateInfo(
        val updateAvailable: Boolean,
        val updateType: String, // "none", "minor", ...
        val isMandatory: Boolean,
        val currentVersion: String,
        val latestVersion: String,
        val downloadUrl: String,
        val releaseNotes: List<String>,
        val isBeta: Boolean,
        val betaMessage: String
    )

    /**
     * Check for updates (respects 4-hour interval)
     * @param callback Called on main thread with result (null if the check was skipped or failed)
     */
    fun checkForUpdates(username: String? = null, callback: (UpdateInfo?) -> Unit) {
        // All work runs on the single-thread executor, so overlapping calls are serialized and the
        // interval checks for a later call see the timestamps written by an earlier one.
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val now = System.currentTimeMillis()
                val lastCheck = prefs.getLong(PREF_LAST_CHECK, 0)
                val lastError = prefs.getLong(PREF_LAST_ERROR, 0)

                // Check if we should skip this check
                if (now - lastCheck < CHECK_INTERVAL_MS) {
                    val minutesAgo = (now - lastCheck) / 1000 / 60
                    DebugLogger.log("VersionCheck", "Skipping check (last successful check ${minutesAgo} minutes ago)")
                    Handler(Looper.getMainLooper()).post { callback(null) }
                    return@execute
                }

                // If last check was an error, wait 1 hour before retry
                if (lastError > lastCheck && now - lastError < ERROR_RETRY_INTERVAL_MS) {
                    val minutesAgo = (now - lastError) / 1000 / 60
                    DebugLogger.log("VersionCheck", "Skipping check (last error ${minutesAgo} minutes ago, retrying after 60 minutes)")
                    Handler(Looper.getMainLooper()).post { callback(null) }
                    return@execute
                }

                // Get current app version
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // If versionName is null, the fallback string is sent as current_version and used
                // as the default in parseUpdateInfo.
                val currentVersion = packageInfo.versionName ?: "1.5.0"
                val currentVersionCode = packageInfo.versionCode

                // Build version check URL
                val baseUrl = routeManager.getApiBaseUrl()
                val urlBuilder = StringBuilder("$baseUrl$VERSION_CHECK_PATH")
                // currentVersion is appended without URL encoding, unlike username.
                urlBuilder.append("?current_version=$currentVersion")
                urlBuilder.append("&version_code=$currentVersionCode")
                // The username parameter is omitted entirely when it is null or empty.
                if (!username.isNullOrEmpty()) {
                    urlBuilder.append("&username=${URLEncoder.encode(username, "UTF-8")}")
                }

                val urlString = urlBuilder.toString()
                DebugLogger.log("VersionCheck", "Checking for updates: $urlString")

                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS

                // Reading responseCode performs the request, so the timeouts must be set before
                // this line.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val response = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }

                    DebugLogger.log("VersionCheck", "Response: $response")

                    // Parse JSON response
                    val json = JSONObject(response)

                    // Check if response indicates success
                    val success = json.optBoolean("success", false)

                    // A 200 response whose body lacks "success" or has it false counts as an error
                    // and starts the one-hour retry window, just like an HTTP failure.
                    if (success) {
                        // Parse update info
                        val updateInfo = parseUpdateInfo(json)

                        // Update timestamps (success: clear error state, update last check time)
                        prefs.edit()
                            .putLong(PREF_LAST_CHECK, now)
                            .remove(PREF_LAST_ERROR) // Clear error on success
                            .apply()

                        DebugLogger.log("VersionCheck", "✅ Version check successful")

                        // Return result on main thread
                        Handler(Looper.getMainLooper()).post { callback(updateInfo) }
                    } else {
                        // API returned error response (not HTTP error)
                        val errorMsg = json.optString("error", "Unknown API error")
                        DebugLogger.log("VersionCheck", "⚠️ API error: $errorMsg")

                        // Treat as error state (1 hour retry)
                        prefs.edit().putLong(PREF_LAST_ERROR, now).apply()

                        Handler(Looper.getMainLooper()).post { callback(null) }
                    }
                } else {
                    DebugLogger.log("VersionCheck", "⚠️ HTTP error: $responseCode (Backend may be down)")

                    // Treat HTTP error as connection issue (1 hour retry)
                    prefs.edit().putLong(PREF_LAST_ERROR, now).apply()

                    Handler(Looper.getMainLooper()).post { callback(null) }
                }

                connection.disconnect()

            } catch (e: Exception) {
                connection?.disconnect()
                DebugLogger.log("VersionCheck", "⚠️ Exception: ${e.message} (Network may be unavailable)")

                // Record error timestamp (1 hour retry)
                val now = System.currentTimeMillis()
                prefs.edit().putLong(PREF_LAST_ERROR, now).apply()

                // Return null on main thread
                Handler(Looper.getMainLooper()).post { callback(null) }
            }
        }
    }

    /**
     * Parse JSON response into UpdateInfo
     */
    private fun parseUpdateInfo(json: JSONObject): UpdateInfo? {
        try {
            val updateAvailable = json.optBoolean("update_available", false)

            // For a "no update" answer, the download URL and release notes are always empty and
            // the update type is always "none", whatever the server sends.
            if (!updateAvailable) {
                // No update available - report current state
                val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.5.0"
                val currentVersion = json.optString("current_version", appVersion)
                val latestVersion = json.optString("latest_version", appVersion)
                val isBeta = json.optBoolean("is_beta", false)
                val betaMessage = json.optString("beta_message", "")

                return UpdateInfo(
                    updateAvailable = false,
                    updateType = "none",
                    isMandatory = false,
                    currentVersion = currentVersion,
                    latestVersion = latestVersion,
                    downloadUrl = "",
                    releaseNotes = emptyList(),
                    isBeta = isBeta,
                    betaMessage = betaMessage
                )
            }

            // Update available - parse release notes
            val releaseNotesJson: JSONArray? = json.optJSONArray("release_notes")
            val releaseNotes = mutableListOf<String>()

            if (releaseNotesJson != null) {
                for (i in 0 until releaseNotesJson.length()) {
                    // getString throws on a non-string element. The outer catch then turns the
                    // whole result into null.
                    releaseNotes.add(releaseNotesJson.getString(i))
                }
            }

            val currentVersion = json.optString("current_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.5.0")

            return UpdateInfo(
                updateAvailable = true,
                updateType = json.optString("update_type", "minor"),
                isMandatory = json.optBoolean("is_mandatory", false),
                currentVersion = currentVersion,
                latestVersion = json.optString("latest_version", ""),
                downloadUrl = json.optString("download_url", ""),
                releaseNotes = releaseNotes,
                isBeta = json.optBoolean("is_beta", false),
                betaMessage = json.optString("beta_message", "")
            )

        } catch (e: Exception) {
            DebugLogger.log("VersionCheck", "⚠️ Error parsing update info: ${e.message}")
            return null
        }
    }

    /**
     * Check if user has dismissed this version
     */
    fun isVersionDismissed(version: String): Boolean {
        // A null result here never equals a non-null version, so nothing counts as dismissed until
        // dismissVersion is called.
        val dismissed = prefs.getString(PREF_DISMISSED_VERSION, "")
        // Only one dismissed version is kept. Dismissing a newer one replaces it, and an exact
        // string match is required.
        return dismissed == version
    }

    /**
     * Mark version as dismissed by user
     */
    fun dismissVersion(version: String) {
        prefs.edit().putString(PREF_DISMISSED_VERSION, version).apply()
        DebugLogger.log("VersionCheck", "User dismissed version: $version")
    }

    /**
     * Clear dismissed version
     */
    fun clearDismissed() {
        prefs.edit().remove(PREF_DISMISSED_VERSION).apply()
    }

    /**
     * Force check (bypass 4-hour interval and clear error state)
     */
    fun forceCheck(username: String? = null, callback: (UpdateInfo?) -> Unit) {
        // Clear both last check and error timestamps to force immediate check
        prefs.edit()
            .remove(PREF_LAST_CHECK)
            .remove(PREF_LAST_ERROR)
            .apply()
        DebugLogger.log("VersionCheck", "🔄 Force check requested (bypassing cache and error state)")
        checkForUpdates(username, callback)
    }
}
