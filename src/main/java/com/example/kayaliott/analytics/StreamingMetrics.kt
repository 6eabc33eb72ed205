/*
 * Immutable snapshot of one session's live playback figures; every parameter has a default, so a
 * no-argument instance starts with zero counts, a null channel and a score of 100.
 */
package com.example.kayaliott.analytics

data class StreamingMetrics(
    val sessionId: String = "",
    val contentType: String = "",
    val contentId: Int = 0,
    val contentName: String = "",
    val channelId: Int? = null,
    val bytesDownloaded: Long = 0,
    val currentSpeedKbps: Int = 0,
    val avgSpeedKbps: Int = 0,
    val bufferingEvents: Int = 0,
    val qualitySwitches: Int = 0,
    val currentResolution: String = "",
    val sessionDuration: Long = 0,
    val currentPositionMs: Long = 0,
    val experienceScore: Int = 100
)
