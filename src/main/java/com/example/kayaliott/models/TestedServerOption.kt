/*
 * Describes one tested server endpoint and derives from it URLs, a latency category, a badge and
 * display text. The badge is computed from the category, so both follow the same thresholds.
 */
package com.example.kayaliott.models

/**
 * Represents a specific server endpoint with performance metrics
 */
data class TestedServerOption(
    val serverName: String,
    val serverId: String,
    val baseUrl: String,
    val port: Int,
    val latencyMs: Int?,
    val isReachable: Boolean,
    val priority: Int,
    val testedAt: Long,
    val errorMessage: String? = null
) {
    fun getFullUrl(): String = "$baseUrl:$port"
    
    fun getStreamUrl(username: String, password: String, channelId: Int): String {
        return "$baseUrl:$port/live/$username/$password/$channelId.ts"
    }
    
    /**
     * Reachability is checked first, so an unreachable endpoint is FAILED even if a latency is
     * set; bounds are inclusive, e.g. 100ms gives FASTEST and 150ms gives GOOD.
     */
    fun getLatencyCategory(): LatencyCategory {
        return when {
            !isReachable -> LatencyCategory.FAILED
            latencyMs == null -> LatencyCategory.UNKNOWN
            latencyMs <= 100 -> LatencyCategory.FASTEST
            latencyMs <= 200 -> LatencyCategory.GOOD
            latencyMs <= 400 -> LatencyCategory.SLOW
            else -> LatencyCategory.VERY_SLOW
        }
    }
    
    /**
     * FAILED and UNKNOWN map to null, so callers must handle a missing badge.
     */
    fun getRecommendationBadge(): String? {
        return when (getLatencyCategory()) {
            LatencyCategory.FASTEST -> "⚡ FASTEST"
            LatencyCategory.GOOD -> "🟢 GOOD"
            LatencyCategory.SLOW -> "🟡 SLOW"
            LatencyCategory.VERY_SLOW -> "🔴 VERY SLOW"
            LatencyCategory.FAILED, LatencyCategory.UNKNOWN -> null
        }
    }
    
    fun getDisplayName(): String {
        return "$serverName - Port $port"
    }
    
    fun getLatencyDisplay(): String {
        return when {
            !isReachable -> "Failed"
            latencyMs == null -> "Unknown"
            else -> "${latencyMs}ms"
        }
    }
}
