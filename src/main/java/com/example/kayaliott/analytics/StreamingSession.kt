/*
 * Immutable summary of one playback session from start to end time; no field has a default, and
 * only contentCategory may be null.
 */
package com.example.kayaliott.analytics

data class StreamingSession(
    val sessionId: String,
    val contentType: String,
    val contentId: Int,
    val contentName: String,
    val contentCategory: String?,
    val startTime: Long,
    val endTime: Long,
    val totalBytes: Long,
    val avgSpeedKbps: Int,
    val experienceScore: Int,
    val bufferingCount: Int,
    val finalResolution: String
)
