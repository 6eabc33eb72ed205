package com.example.kayaliott.util

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Debug logging utility for troubleshooting issues.
 * Logs are collected and can be exported for analysis.
 */
object DebugLogger {
    
    /**
     * Upper bound on buffered entries; getLogsAsText and getRecentLogs never see more than this
     * many.
     */
    private const val MAX_LOG_ENTRIES = 500
    private val logs = CopyOnWriteArrayList<LogEntry>()
    private var isDebugModeEnabled = false
    /**
     * Stays null until initialize runs, so setDebugMode before then changes the flag for this
     * process only and persists nothing.
     */
    private var context: Context? = null
    
    data class LogEntry(
        val timestamp: Long,
        val level: LogLevel,
        val category: String,
        val message: String
    ) {
        fun toFormattedString(): String {
            // A new formatter is built for every call because SimpleDateFormat is not thread-safe
            // and entries may be formatted from several threads.
            val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            val time = dateFormat.format(Date(timestamp))
            return "[$time] [${level.name}] [$category] $message"
        }
    }
    
    enum class LogLevel {
        INFO, WARNING, ERROR, DEBUG
    }
    
    /**
     * Initialize the debug logger with context
     */
    fun initialize(appContext: Context) {
        context = appContext
        // The same preferences file and key are used by setDebugMode, so both must change together
        // or the saved flag will not be read back.
        val prefs = appContext.getSharedPreferences("debug_prefs", Context.MODE_PRIVATE)
        isDebugModeEnabled = prefs.getBoolean("debug_mode_enabled", false)
        
        // These entries are INFO and WARNING; the INFO one is recorded only because the flag was
        // just read as true.
        if (isDebugModeEnabled) {
            log("DebugLogger", "Debug mode initialized (ENABLED - Development Only)")
            warning("Security", "Debug mode is ON! Disable for production release.")
        }
    }
    
    /**
     * Enable or disable debug mode and persist the setting.
     */
    fun setDebugMode(enabled: Boolean) {
        isDebugModeEnabled = enabled
        context?.getSharedPreferences("debug_prefs", Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean("debug_mode_enabled", enabled)
            ?.apply()
        
        // When disabling, the flag is already false, so this INFO message is dropped by addLog and
        // only the enable message ever reaches the buffer.
        if (enabled) {
            log("DebugLogger", "Debug mode ENABLED")
        } else {
            log("DebugLogger", "Debug mode DISABLED")
        }
    }
    
    /**
     * Check if debug mode is enabled.
     */
    fun isDebugEnabled(): Boolean = isDebugModeEnabled
    
    /**
     * Log an informational message
     */
    fun log(category: String, message: String) {
        addLog(LogLevel.INFO, category, message)
    }
    
    /**
     * Log a warning message
     */
    fun warning(category: String, message: String) {
        addLog(LogLevel.WARNING, category, message)
    }
    
    /**
     * Log an error message
     */
    fun error(category: String, message: String) {
        addLog(LogLevel.ERROR, category, message)
    }
    
    /**
     * Log a debug message (only when debug mode is enabled)
     */
    fun debug(category: String, message: String) {
        // addLog would drop DEBUG anyway when the flag is off; checking here first skips building
        // the entry.
        if (isDebugModeEnabled) {
            addLog(LogLevel.DEBUG, category, message)
        }
    }
    
    private fun addLog(level: LogLevel, category: String, message: String) {
        // INFO and DEBUG entries are kept only while debug mode is on; warnings and errors are
        // always recorded, so the buffer never stays empty of failures just because the flag is
        // off.
        if (level == LogLevel.ERROR || level == LogLevel.WARNING || isDebugModeEnabled) {
            val entry = LogEntry(
                timestamp = System.currentTimeMillis(),
                level = level,
                category = category,
                message = message
            )
            
            logs.add(entry)
            
            // Keep only the most recent logs
            while (logs.size > MAX_LOG_ENTRIES) {
                // The list holds at most MAX_LOG_ENTRIES entries, oldest first; each removal from
                // the front of a CopyOnWriteArrayList copies the whole array, so adding entry 501
                // drops entry 1 at that cost.
                logs.removeAt(0)
            }
            
            // Also log to the Android system log
            val tag = "KayaliOTT[$category]"
            when (level) {
                LogLevel.ERROR -> Log.e(tag, message)
                LogLevel.WARNING -> Log.w(tag, message)
                LogLevel.DEBUG -> Log.d(tag, message)
                LogLevel.INFO -> Log.i(tag, message)
            }
        }
    }
    
    /**
     * Get all log entries
     */
    fun getAllLogs(): List<LogEntry> = logs.toList()
    
    /**
     * Get logs as formatted text for export
     */
    fun getLogsAsText(): String {
        val sb = StringBuilder()
        sb.appendLine("=== Kayali OTT Debug Logs ===")
        sb.appendLine("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        sb.appendLine("Total Entries: ${logs.size}")
        sb.appendLine("Debug Mode: ${if (isDebugModeEnabled) "ENABLED" else "DISABLED"}")
        sb.appendLine("")
        sb.appendLine("=== Log Entries ===")
        sb.appendLine("")
        
        // Iterates a snapshot of the list, so entries added during export do not appear and cannot
        // cause a concurrent modification error.
        logs.forEach { entry ->
            sb.appendLine(entry.toFormattedString())
        }
        
        sb.appendLine("")
        sb.appendLine("=== End of Logs ===")
        
        return sb.toString()
    }
    
    /**
     * Get recent logs (last N entries)
     */
    fun getRecentLogs(count: Int = 50): List<LogEntry> {
        // Returns fewer than count entries when the buffer is smaller, and an empty list when it
        // is empty.
        return logs.takeLast(count)
    }
    
    /**
     * Clear all logs
     */
    fun clearLogs() {
        logs.clear()
        // Logged after clearing, and only kept when debug mode is on, so a cleared buffer may
        // contain this one line.
        log("DebugLogger", "Logs cleared")
    }
    
    /**
     * Get logs filtered by category
     */
    fun getLogsByCategory(category: String): List<LogEntry> {
        return logs.filter { it.category == category }
    }
    
    /**
     * Get logs filtered by level
     */
    fun getLogsByLevel(level: LogLevel): List<LogEntry> {
        return logs.filter { it.level == level }
    }
    
    /**
     * Get error count
     */
    fun getErrorCount(): Int = logs.count { it.level == LogLevel.ERROR }
    
    /**
     * Get warning count
     */
    fun getWarningCount(): Int = logs.count { it.level == LogLevel.WARNING }
}
