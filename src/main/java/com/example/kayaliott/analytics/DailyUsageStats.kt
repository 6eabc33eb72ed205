package com.example.kayaliott.analytics

/**
 * Daily/Weekly/Monthly usage statistics
 */
data class DailyUsageStats(
    val period: String = "Today",
    val totalBytes: Long,
    val totalDuration: Long,
    val sessionCount: Int,
    val avgExperienceScore: Int,
    val contentBreakdown: Map<String, ContentStats> = emptyMap()
)
