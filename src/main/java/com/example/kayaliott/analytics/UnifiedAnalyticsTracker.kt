/*
 * Tracks one playback session by taking a baseline of the app's network byte counters and the
 * wall-clock start time, then gathering player events through an AnalyticsListener. Each listener
 * callback changes the shared counters (speed samples, buffering count, quality switches,
 * position) and then calls updateMetrics. updateMetrics works out bytes, average speed, duration
 * and score from that state and publishes a new StreamingMetrics snapshot on the StateFlow.
 * startTracking should run before events arrive, or duration stays 0. stopTracking builds a
 * StreamingSession summary from the same counters without resetting them.
 */
package com.example.kayaliott.analytics

import android.content.Context
import android.net.TrafficStats
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class UnifiedAnalyticsTracker(
    private val context: Context,
    private val contentType: String,
    private val contentId: Int,
    private val contentName: String,
    private val contentCategory: String? = null,
    private val channelId: Int? = null
) {
    /**
     * UID used to read per-app traffic counters from TrafficStats, so the byte counts cover all
     * traffic of the app, not only this player.
     */
    private val appUid: Int = context.applicationInfo.uid
    
    // GENERATE SESSION ID ONCE AND NEVER CHANGE IT
    val sessionId: String = UUID.randomUUID().toString()
    /**
     * Guard that makes startTracking run only once, so a second call cannot reset the start time
     * or the byte baseline.
     */
    private var trackingStarted = false
    
    private val _currentMetrics = MutableStateFlow(StreamingMetrics())
    val currentMetrics: StateFlow<StreamingMetrics> = _currentMetrics
    
    private var sessionStartBytes = 0L
    private var sessionStartTime = 0L
    private var currentSpeedKbps = 0
    /**
     * Rolling window of the latest bandwidth estimates in kbps, capped at 10 entries by
     * onBandwidthEstimate, so averages reflect recent samples only.
     */
    private var speedSamples = mutableListOf<Int>()
    private var bufferingEvents = 0
    private var qualitySwitches = 0
    /**
     * Stays empty until the first video size event, and that empty value keeps the first
     * resolution from counting as a switch.
     */
    private var lastResolution = ""
    private var totalBytesDownloaded = 0L
    private var currentPlaybackPositionMs = 0L
    
    init {
        Log.d(TAG, "Session ID generated ONCE: $sessionId")
    }
    
    fun startTracking() {
        if (trackingStarted) {
            Log.w(TAG, "startTracking() called again for session $sessionId - IGNORING to preserve duration tracking")
            return
        }
        
        try {
            // Baseline is received plus sent bytes; if the read throws, the baseline falls back to
            // 0, so later deltas become the app's whole counter value.
            sessionStartBytes = TrafficStats.getUidRxBytes(appUid) + TrafficStats.getUidTxBytes(appUid)
        } catch (e: Exception) {
            sessionStartBytes = 0L
        }
        sessionStartTime = System.currentTimeMillis()
        trackingStarted = true
        Log.d(TAG, "Started tracking session: $sessionId for $contentName at $sessionStartTime")
    }
    
    fun getAnalyticsListener() = object : AnalyticsListener {
        override fun onBandwidthEstimate(
            eventTime: AnalyticsListener.EventTime,
            totalLoadTimeMs: Int,
            totalBytesLoaded: Long,
            bitrateEstimate: Long
        ) {
            // bitrateEstimate is in bits per second, so 2_500_000 becomes 2500 kbps.
            currentSpeedKbps = (bitrateEstimate / 1000).toInt()
            speedSamples.add(currentSpeedKbps)
            // Drops the oldest sample once an eleventh arrives.
            if (speedSamples.size > 10) speedSamples.removeAt(0)
            currentPlaybackPositionMs = eventTime.eventPlaybackPositionMs
            updateMetrics()
        }
        
        override fun onVideoSizeChanged(
            eventTime: AnalyticsListener.EventTime,
            videoSize: VideoSize
        ) {
            // Resolution is labelled by height alone, so a 1280x720 frame becomes "720p".
            val newResolution = "${videoSize.height}p"
            if (lastResolution.isNotEmpty() && lastResolution != newResolution) {
                qualitySwitches++
                Log.d(TAG, "Quality switched to $newResolution")
            }
            lastResolution = newResolution
            currentPlaybackPositionMs = eventTime.eventPlaybackPositionMs
            updateMetrics()
        }
        
        override fun onPlaybackStateChanged(
            eventTime: AnalyticsListener.EventTime,
            state: Int
        ) {
            currentPlaybackPositionMs = eventTime.eventPlaybackPositionMs
            // Each entry into buffering counts once; states other than buffering and ready only
            // record the position and publish nothing.
            if (state == Player.STATE_BUFFERING) {
                bufferingEvents++
                Log.d(TAG, "Buffering event #$bufferingEvents")
                updateMetrics()
            } else if (state == Player.STATE_READY) {
                updateMetrics()
            }
        }
        
        override fun onIsPlayingChanged(
            eventTime: AnalyticsListener.EventTime,
            isPlaying: Boolean
        ) {
            currentPlaybackPositionMs = eventTime.eventPlaybackPositionMs
            updateMetrics()
        }
    }
    
    fun updateMetrics() {
        // If the counter read throws, the baseline is used instead, which gives a zero delta so
        // the previous total is kept.
        val currentTotalBytes = try {
            TrafficStats.getUidRxBytes(appUid) + TrafficStats.getUidTxBytes(appUid)
        } catch (e: Exception) {
            sessionStartBytes
        }
        // Only a positive delta replaces the total; a counter that resets or does not grow keeps
        // the last value, so the reported bytes never decrease.
        totalBytesDownloaded = if (currentTotalBytes > sessionStartBytes) {
            currentTotalBytes - sessionStartBytes
        } else totalBytesDownloaded
        
        val avgSpeed = if (speedSamples.isNotEmpty()) speedSamples.average().toInt() else 0
        // Before startTracking has set a start time, the duration is 0.
        val duration = if (sessionStartTime > 0) System.currentTimeMillis() - sessionStartTime else 0L
        
        Log.d(TAG, "Duration calculation: current=${System.currentTimeMillis()}, start=$sessionStartTime, duration=${duration}ms (${duration/1000}s)")
        
        _currentMetrics.value = StreamingMetrics(
            sessionId = sessionId,
            contentType = contentType,
            contentId = contentId,
            contentName = contentName,
            channelId = channelId,
            sessionDuration = duration,
            bytesDownloaded = totalBytesDownloaded,
            currentSpeedKbps = currentSpeedKbps,
            avgSpeedKbps = avgSpeed,
            bufferingEvents = bufferingEvents,
            qualitySwitches = qualitySwitches,
            currentResolution = lastResolution,
            currentPositionMs = currentPlaybackPositionMs,
            experienceScore = calculateExperienceScore()
        )
    }
    
    /**
     * Starts at 100 and subtracts capped penalties: 10 per buffering event up to 40, a speed tier
     * from 30 down to 0, and 2 per quality switch up to 10. For example, 2 buffering events, an
     * average of 1500 kbps and 3 switches give 100-20-10-6 = 64. With no samples yet the average
     * is 0, so the heaviest speed penalty applies.
     */
    fun calculateExperienceScore(): Int {
        var score = 100
        score -= minOf(bufferingEvents * 10, 40)
        val avgSpeed = if (speedSamples.isNotEmpty()) speedSamples.average().toInt() else 0
        score -= when {
            avgSpeed < 500 -> 30
            avgSpeed < 1000 -> 20
            avgSpeed < 2000 -> 10
            avgSpeed < 3000 -> 5
            else -> 0
        }
        score -= minOf(qualitySwitches * 2, 10)
        return maxOf(0, score)
    }
    
    /**
     * The summary uses totalBytesDownloaded as last computed by updateMetrics and does no fresh
     * traffic read. Nothing is reset, so a second call returns a later endTime with the same
     * counters.
     */
    fun stopTracking(): StreamingSession {
        Log.d(TAG, "Stopping session $sessionId - Duration: ${(System.currentTimeMillis() - sessionStartTime)/1000}s, Bytes: $totalBytesDownloaded, Score: ${calculateExperienceScore()}")
        return StreamingSession(
            sessionId = sessionId,
            contentType = contentType,
            contentId = contentId,
            contentName = contentName,
            contentCategory = contentCategory,
            startTime = sessionStartTime,
            endTime = System.currentTimeMillis(),
            totalBytes = totalBytesDownloaded,
            avgSpeedKbps = if (speedSamples.isNotEmpty()) speedSamples.average().toInt() else 0,
            experienceScore = calculateExperienceScore(),
            bufferingCount = bufferingEvents,
            finalResolution = lastResolution
        )
    }

    companion object {
        private const val TAG = "UnifiedAnalyticsTracker"
    }
}
