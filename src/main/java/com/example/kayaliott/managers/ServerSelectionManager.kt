/*
 * Stores one server choice per channel as JSON strings in a private SharedPreferences file, under
 * keys of the form "channel_" plus the channel id. One shared instance comes from getInstance, and
 * all methods read and write the same prefs. Saving snapshots a TestedServerOption with a
 * timestamp; reading parses it back with Gson. A key whose JSON cannot be parsed is deleted when
 * it is read, and the list of all entries is sorted newest first by that timestamp.
 */
package com.example.kayaliott.managers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.kayaliott.models.TestedServerOption
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

class ServerSelectionManager private constructor(context: Context) {

    companion object {
        private const val TAG = "ServerSelectionManager"
        private const val PREFS_NAME = "server_selection_preferences"

        @Volatile
        private var INSTANCE: ServerSelectionManager? = null

        /**
         * Double-checked locking: the lock is taken only while INSTANCE is null, and the second
         * check stops two threads from each creating an instance.
         */
        fun getInstance(context: Context): ServerSelectionManager {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, never the caller's own context.
                INSTANCE ?: ServerSelectionManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 💾 SAVE user's server preference for a channel
     */
    fun savePreference(channelId: Int, server: TestedServerOption) {
        try {
            // Copies only these fields from the server option, storing baseUrl as serverUrl;
            // savedAt drives both the sort order and the age in days.
            val preference = ServerPreference(
                channelId = channelId,
                serverName = server.serverName,
                serverId = server.serverId,
                serverUrl = server.baseUrl,
                port = server.port,
                savedAt = System.currentTimeMillis()
            )

            val json = gson.toJson(preference)
            // Reusing the same key overwrites any earlier choice, so a channel has at most one
            // saved server; apply writes asynchronously.
            prefs.edit()
                .putString("channel_$channelId", json)
                .apply()

            Log.d(TAG, "✅ Saved preference for channel $channelId: ${server.serverName} Port ${server.port}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to save preference for channel $channelId: ${e.message}")
        }
    }

    /**
     * 📖 GET saved preference for a channel
     * Returns null if no preference exists or if data is corrupt
     */
    fun getPreference(channelId: Int): ServerPreference? {
        // A parse failure is caught on its own so that only corrupt JSON clears the entry; any
        // other failure returns null and leaves the stored value.
        return try {
            val json = prefs.getString("channel_$channelId", null)
            if (json != null) {
                val preference = gson.fromJson(json, ServerPreference::class.java)
                Log.d(TAG, "📖 Loaded preference for channel $channelId: ${preference.serverName} Port ${preference.port}")
                preference
            } else {
                Log.d(TAG, "📭 No preference found for channel $channelId")
                null
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "❌ Failed to parse preference for channel $channelId (corrupt data): ${e.message}")
            // Auto-clear corrupt data
            clearPreference(channelId)
            null
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to load preference for channel $channelId: ${e.message}")
            null
        }
    }

    /**
     * ✅ CHECK if user has a saved preference for this channel
     */
    fun hasPreference(channelId: Int): Boolean {
        // Checks only that the key exists, so this can be true for corrupt JSON that getPreference
        // would then clear and report as null.
        return prefs.contains("channel_$channelId")
    }

    /**
     * 🗑️ DELETE preference for a channel
     */
    fun clearPreference(channelId: Int) {
        prefs.edit().remove("channel_$channelId").apply()
        Log.d(TAG, "🗑️ Cleared preference for channel $channelId")
    }

    /**
     * 🗑️ DELETE ALL saved preferences (reset everything)
     */
    fun clearAllPreferences() {
        // Removes every key in this preferences file, not only the channel keys.
        prefs.edit().clear().apply()
        Log.d(TAG, "🗑️ Cleared ALL server preferences")
    }

    /**
     * 📚 GET ALL saved preferences
     * Automatically skips and removes corrupt entries
     */
    fun getAllPreferences(): List<ServerPreference> {
        val preferences = mutableListOf<ServerPreference>()

        try {
            // Scan all stored preferences
            val allEntries = prefs.all
            // Entries whose key lacks the "channel_" prefix, or whose value is not a String, are
            // ignored.
            for ((key, value) in allEntries) {
                if (key.startsWith("channel_") && value is String) {
                    try {
                        val preference = gson.fromJson(value, ServerPreference::class.java)
                        preferences.add(preference)
                    } catch (e: JsonSyntaxException) {
                        Log.w(TAG, "⚠️ Skipping corrupt preference: $key")
                        // Auto-remove corrupt entry
                        prefs.edit().remove(key).apply()
                    }
                }
            }

            Log.d(TAG, "📚 Loaded ${preferences.size} saved preferences")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to load all preferences: ${e.message}")
        }

        // For example, entries saved at 500 and 900 come back as 900, then 500.
        return preferences.sortedByDescending { it.savedAt } // Most recent first
    }

    /**
     * 📊 GET count of saved preferences
     */
    fun getPreferenceCount(): Int {
        // Counts keys by prefix alone, so corrupt entries are included and the count can exceed
        // the size of getAllPreferences.
        return prefs.all.count { it.key.startsWith("channel_") }
    }

    /**
     * ⏰ GET age of preference in days
     */
    fun getPreferenceAgeInDays(channelId: Int): Int? {
        // Reads through getPreference, so a corrupt entry is cleared here and null is returned.
        val preference = getPreference(channelId) ?: return null
        val ageMs = System.currentTimeMillis() - preference.savedAt
        // Integer division truncates: 36 hours is 129,600,000 ms, divided by 86,400,000 gives 1.
        return (ageMs / (1000 * 60 * 60 * 24)).toInt()
    }

    /**
     * 📦 Data class for saved server preference
     */
    data class ServerPreference(
        val channelId: Int,
        val serverName: String,
        val serverId: String,
        val serverUrl: String,
        val port: Int,
        val savedAt: Long            // Timestamp
    )
}
