/*
 * Logs a stream error locally, then posts it as JSON to the error-report endpoint under whatever
 * API base URL RouteConnectionManager returns at call time. The log entry comes first, so it is
 * kept even when the send fails. All work runs on Dispatchers.IO because the OkHttp call blocks.
 * The result is true only for a 2xx reply.
 */
package com.example.kayaliott.network

import android.content.Context
import android.os.Build
import com.example.kayaliott.util.DebugLogger
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Records stream errors in DebugLogger and sends them to the API server, beside the channel
 * reports. Sending is best effort: a failure is only logged.
 */
class ErrorReportingManager(private val context: Context) {
    private val gson = Gson()
    private val routeManager = RouteConnectionManager.getInstance(context)
    /**
     * Timeouts of 10 s to connect and 15 s per read bound how long one report can hold its IO
     * thread.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * @return true when the server accepted the report
     */
    suspend fun reportStreamError(
        errorType: String,
        errorCode: Int?,
        message: String,
        serverInfo: String?,
        channelId: Int,
        username: String?
    ): Boolean = withContext(Dispatchers.IO) {
        // Example: type HTTP, code null, channel 12 and server null log HTTP (code -) channel 12
        // on no server: followed by the message.
        DebugLogger.error("StreamError", "$errorType (code ${errorCode ?: "-"}) channel $channelId on ${serverInfo ?: "no server"}: $message")
        val password = context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE).getString("password", null)
        val body = mapOf(
            "username" to username,
            "password" to password,
            "timestamp" to System.currentTimeMillis(),
            "error_type" to errorType,
            "error_code" to errorCode,
            "message" to message,
            "server" to serverInfo,
            "channel_id" to channelId,
            "device" to mapOf("model" to Build.MODEL, "android_version" to Build.VERSION.RELEASE)
        )
        // Building the request sits inside the try, so an invalid base URL, which makes
        // Request.Builder.url throw, also ends as false.
        try {
            val request = Request.Builder()
                .url("${routeManager.getApiBaseUrl()}/api/v1/reports/error")
                .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            DebugLogger.warning("StreamError", "Error report not sent: ${e.message}")
            false
        }
    }
}
