/*
 * Keeps streaming sessions as one JSON list under a single cache key and derives period statistics
 * from it. Each query, statistic and export reads and deserializes the whole list through
 * getAllSessions, so nothing is held in memory between calls. saveSession does a
 * read-modify-write: the new session goes first, the list is trimmed to a cap, and the result is
 * saved again with a time-to-live. Load or parse failures read as an empty list. A save after such
 * a failure therefore stores only the new session.
 */
package com.example.kayaliott.analytics

import android.content.Context
import com.example.kayaliott.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Local storage for streaming analytics
 * Uses CacheManager for persistence
 */
class AnalyticsStorage(context: Context) {
    private val cacheManager = CacheManager(context)
    private val gson = Gson()
    
    companion object {
        private const val CACHE_KEY = "analytics_sessions"
        // The cap is enforced on every save by dropping the oldest entries beyond it.
        private const val MAX_SESSIONS = 100 // Keep last 100 sessions
        // This is used only to build the cache TTL. Reads do not filter sessions by age.
        private const val RETENTION_DAYS = 90 // Keep 90 days of data
    }
    
    /**
     * Save a completed streaming session
     */
    fun saveSession(session: StreamingSession) {
        try {
            // The list starts from what is stored, or from an empty list if nothing is cached or
            // parsing fails.
            val sessions = getAllSessions().toMutableList()
            
            // Add new session at the beginning
            sessions.add(0, session)
            
            // Keep only the most recent sessions
            while (sessions.size > MAX_SESSIONS) {
                // New sessions are inserted at index 0, so the end holds the oldest. For example,
                // 100 stored plus 1 new keeps the 100 newest.
                sessions.removeAt(sessions.size - 1)
            }
            
            // Save to cache with 90-day TTL
            val ttl = RETENTION_DAYS * 24 * 60 * 60 * 1000L
            // The TTL is 90 × 86,400,000 = 7,776,000,000 ms. The 1000L keeps this product in Long,
            // because it exceeds the Int range.
            val json = gson.toJson(sessions)
            cacheManager.saveCache(CACHE_KEY, json, ttl)
            
            android.util.Log.d("AnalyticsStorage", "Saved session ${session.sessionId} - Total sessions: ${sessions.size}")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers never see an exception and the session
            // is not stored.
            android.util.Log.e("AnalyticsStorage", "Failed to save session", e)
        }
    }
    
    /**
     * Get all streaming sessions
     */
    fun getAllSessions(): List<StreamingSession> {
        return try {
            val json = cacheManager.getCache(CACHE_KEY)
            if (json != null) {
                val type = object : TypeToken<List<StreamingSession>>() {}.type
                // A null result from Gson fails the !! check, and the catch below turns that into
                // an empty list.
                gson.fromJson<List<StreamingSession>>(json, type)!!
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("AnalyticsStorage", "Failed to load sessions", e)
            emptyList()
        }
    }
    
    /**
     * Get sessions started at or after the given timestamp
     */
    fun getSessionsSince(timestamp: Long): List<StreamingSession> {
        // The lower bound is inclusive and applies only to start time. A session that started
        // earlier but ended later is left out.
        return getAllSessions().filter { it.startTime >= timestamp }
    }
    
    /**
     * Get today's sessions
     */
    fun getTodaySessions(): List<StreamingSession> {
        // Cutting off the remainder of 86,400,000 ms gives the start of the current UTC day, not
        // local midnight.
        val todayStart = System.currentTimeMillis() - (System.currentTimeMillis() % (24 * 60 * 60 * 1000))
        return getSessionsSince(todayStart)
    }
    
    /**
     * Get this week's sessions
     */
    fun getWeeklySessions(): List<StreamingSession> {
        // This is a rolling seven days back from now. 604,800,000 ms still fits in an Int.
        val weekStart = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
        return getSessionsSince(weekStart)
    }
    
    /**
     * Get this month's sessions
     */
    fun getMonthlySessions(): List<StreamingSession> {
        // This is a rolling 30 days, 2,592,000,000 ms, which is above the Int maximum, so 1000L
        // keeps the math in Long.
        val monthStart = System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L)
        return getSessionsSince(monthStart)
    }
    
    /**
     * Calculate daily usage statistics
     */
    fun calculateDailyUsage(): DailyUsageStats {
        val sessions = getTodaySessions()
        return calculateStats(sessions, "Today")
    }
    
    /**
     * Calculate weekly usage statistics
     */
    fun calculateWeeklyUsage(): DailyUsageStats {
        val sessions = getWeeklySessions()
        return calculateStats(sessions, "This Week")
    }
    
    /**
     * Calculate monthly usage statistics
     */
    fun calculateMonthlyUsage(): DailyUsageStats {
        val sessions = getMonthlySessions()
        return calculateStats(sessions, "This Month")
    }
    
    /**
     * Durations are end minus start in milliseconds, summed over every session passed in.
     */
    private fun calculateStats(sessions: List<StreamingSession>, period: String): DailyUsageStats {
        val totalBytes = sessions.sumOf { it.totalBytes }
        val totalDuration = sessions.sumOf { it.endTime - it.startTime }
        val sessionCount = sessions.size
        // An empty period reports 100. Otherwise the Double average is truncated, so scores 70 and
        // 75 give 72.
        val avgScore = if (sessions.isNotEmpty()) {
            sessions.map { it.experienceScore }.average().toInt()
        } else 100
        
        // Each content type gets its own count, byte total and duration total, and these add up to
        // the overall totals.
        val contentBreakdown = sessions.groupBy { it.contentType }.mapValues { (_, list) ->
            ContentStats(
                count = list.size,
                bytes = list.sumOf { it.totalBytes },
                duration = list.sumOf { it.endTime - it.startTime }
            )
        }
        
        return DailyUsageStats(
            period = period,
            totalBytes = totalBytes,
            totalDuration = totalDuration,
            sessionCount = sessionCount,
            avgExperienceScore = avgScore,
            contentBreakdown = contentBreakdown
        )
    }
    
    /**
     * Get sessions by content type
     */
    fun getSessionsByContentType(contentType: String): List<StreamingSession> {
        return getAllSessions().filter { it.contentType == contentType }
    }
    
    /**
     * Get sessions by content ID
     */
    fun getSessionsByContent(contentId: Int): List<StreamingSession> {
        return getAllSessions().filter { it.contentId == contentId }
    }
    
    /**
     * Clear all analytics data
     */
    fun clearAllSessions() {
        // The stored list is overwritten with an empty JSON array instead of having its key
        // removed, so it reads back as no sessions.
        cacheManager.saveCache(CACHE_KEY, "[]", 1000L)
        android.util.Log.d("AnalyticsStorage", "All sessions cleared")
    }
    
    /**
     * Export analytics data as JSON
     */
    fun exportSessionsAsJson(): String {
        val sessions = getAllSessions()
        // This uses the same Gson serialization as storage, with the newest session first.
        return gson.toJson(sessions)
    }
    
    /**
     * Export analytics data as CSV
     */
    fun exportSessionsAsCsv(): String {
        val sessions = getAllSessions()
        val csv = StringBuilder()
        
        // Header
        csv.appendLine("Session ID,Content Type,Content Name,Start Time,End Time,Duration (s),Bytes,Avg Speed (Kbps),Experience Score,Buffering Count,Resolution")
        
        // Data rows
        sessions.forEach { session ->
            val duration = (session.endTime - session.startTime) / 1000
            // Only the content name is wrapped in quotes. Duration is whole seconds, truncated, so
            // 61,999 ms becomes 61.
            csv.appendLine("${session.sessionId},${session.contentType},\"${session.contentName}\",${session.startTime},${session.endTime},$duration,${session.totalBytes},${session.avgSpeedKbps},${session.experienceScore},${session.bufferingCount},${session.finalResolution}")
        }
        
        return csv.toString()
    }
}
