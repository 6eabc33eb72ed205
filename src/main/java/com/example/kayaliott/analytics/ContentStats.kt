package com.example.kayaliott.analytics

/**
 * Statistics per content type
 */
data class ContentStats(
    val count: Int,
    val bytes: Long,
    val duration: Long
)
