package com.example.kayaliott.managers

import android.content.Context
import android.content.SharedPreferences
import com.example.kayaliott.models.TestedServerOption
import com.google.gson.Gson

/**
 * Global Server Manager - Unified manager for Live TV server selection
 * Handles both manual user selection and automatic best-route selection
 */
class GlobalServerManager(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences("global_server_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        // Manual selection keys
        private const val KEY_MANUAL_SELECTION = "global_live_server_selection"
        
        // Auto-route keys
        private const val KEY_AUTO_ROUTE = "auto_best_route"
        private const val KEY_CACHE_TIMESTAMP = "test_results_timestamp"
        // 5 * 60 * 1000 = 300000 ms, after which a saved auto route is ignored.
        private const val CACHE_EXPIRY_MS = 5 * 60 * 1000L // 5 minutes
        
        @Volatile
        private var instance: GlobalServerManager? = null
        
        fun getInstance(context: Context): GlobalServerManager {
            // Double-checked locking: @Volatile makes the instance written inside the lock visible
            // to threads reading it outside.
            return instance ?: synchronized(this) {
                // The application context is held so the singleton does not keep an Activity
                // alive.
                instance ?: GlobalServerManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * Get the current active Live TV server
     * Returns manual selection if set, otherwise auto-selected best route
     */
    fun getCurrentLiveServer(): TestedServerOption? {
        // 1. Check for manual override first
        getManualSelection()?.let {
            android.util.Log.d("GlobalServerManager", "Using manual selection: ${it.serverName} Port ${it.port}")
            return it
        }
        
        // 2. Fall back to auto-selected best route
        getAutoSelectedRoute()?.let {
            android.util.Log.d("GlobalServerManager", "Using auto-selected route: ${it.serverName} Port ${it.port}")
            return it
        }
        
        android.util.Log.w("GlobalServerManager", "No server available (neither manual nor auto)")
        return null
    }
    
    // ==================== MANUAL SELECTION ====================
    
    /**
     * Save manual server selection (user chose this)
     */
    fun setManualSelection(server: TestedServerOption) {
        try {
            val json = gson.toJson(server)
            prefs.edit().putString(KEY_MANUAL_SELECTION, json).apply()
            android.util.Log.d("GlobalServerManager", "✅ Manual selection saved: ${server.serverName} Port ${server.port}")
        } catch (e: Exception) {
            android.util.Log.e("GlobalServerManager", "Failed to save manual selection", e)
        }
    }
    
    /**
     * Get manual server selection
     */
    fun getManualSelection(): TestedServerOption? {
        return try {
            val json = prefs.getString(KEY_MANUAL_SELECTION, null)
            json?.let { gson.fromJson(it, TestedServerOption::class.java) }
        } catch (e: com.google.gson.JsonSyntaxException) {
            android.util.Log.e("GlobalServerManager", "Failed to parse manual selection", e)
            null
        }
    }
    
    /**
     * Clear manual selection (revert to auto)
     */
    fun clearManualSelection() {
        prefs.edit().remove(KEY_MANUAL_SELECTION).apply()
        android.util.Log.d("GlobalServerManager", "Manual selection cleared, reverting to auto")
    }
    
    /**
     * Check if user has manual selection
     */
    fun hasManualSelection(): Boolean {
        // True while the key exists, even if its stored JSON can no longer be parsed.
        return prefs.contains(KEY_MANUAL_SELECTION)
    }
    
    // ==================== AUTO-ROUTE SELECTION ====================
    
    /**
     * Save auto-selected best route from connectivity tests
     */
    fun setAutoSelectedRoute(server: TestedServerOption) {
        try {
            val json = gson.toJson(server)
            // Route and timestamp are written in one edit so the timestamp always matches the
            // route it dates.
            prefs.edit()
                .putString(KEY_AUTO_ROUTE, json)
                .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
                .apply()
            android.util.Log.d("GlobalServerManager", "✅ Auto-selected route saved: ${server.serverName} Port ${server.port} (${server.latencyMs}ms)")
        } catch (e: Exception) {
            android.util.Log.e("GlobalServerManager", "Failed to save auto route", e)
        }
    }
    
    /**
     * Get auto-selected best route if cache is still valid
     */
    fun getAutoSelectedRoute(): TestedServerOption? {
        // With no saved timestamp, age equals the current epoch time, so the route counts as
        // expired.
        val timestamp = prefs.getLong(KEY_CACHE_TIMESTAMP, 0L)
        val age = System.currentTimeMillis() - timestamp
        
        // At exactly 300000 ms the route is still returned, while isAutoRouteCacheValid() already
        // reports false.
        if (age > CACHE_EXPIRY_MS) {
            android.util.Log.d("GlobalServerManager", "Auto-route cache expired (age: ${age}ms)")
            return null
        }
        
        return try {
            // An unexpired timestamp with no stored route yields null.
            val json = prefs.getString(KEY_AUTO_ROUTE, null)
            json?.let { gson.fromJson(it, TestedServerOption::class.java) }
        } catch (e: com.google.gson.JsonSyntaxException) {
            android.util.Log.e("GlobalServerManager", "Failed to parse auto route", e)
            null
        }
    }
    
    /**
     * Check if auto-route cache is still valid
     */
    fun isAutoRouteCacheValid(): Boolean {
        val timestamp = prefs.getLong(KEY_CACHE_TIMESTAMP, 0L)
        // Uses < where getAutoSelectedRoute uses >, so the two disagree only when the age is
        // exactly the expiry.
        return System.currentTimeMillis() - timestamp < CACHE_EXPIRY_MS
    }
    
    /**
     * Clear auto-route cache
     */
    fun clearAutoRouteCache() {
        prefs.edit()
            .remove(KEY_AUTO_ROUTE)
            .remove(KEY_CACHE_TIMESTAMP)
            .apply()
        android.util.Log.d("GlobalServerManager", "Auto-route cache cleared")
    }
    
    // ==================== UTILITY ====================
    
    /**
     * Clear all selections (reset to defaults)
     */
    fun clearAll() {
        // Clears every key in this file, manual choice and auto route alike.
        prefs.edit().clear().apply()
        android.util.Log.d("GlobalServerManager", "All selections cleared")
    }
}
