/*
 * Keeps three favorites lists (live channels, movies, series) as JSON arrays under separate keys
 * of one private SharedPreferences file. Every public call reads the full list through
 * getFavoritesList, changes it in memory, and writes it back through saveFavoritesList, so nothing
 * is cached between calls. Re-adding an id moves it to the front with fresh details, which keeps
 * each list newest-first with no repeated ids. getInstance returns one shared instance built on
 * the application context.
 */
package com.example.kayaliott.managers

import android.content.Context
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.StreamItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Manages user favorites for Live TV channels, VOD Movies, and Series
 */
class FavoritesManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("kayali_favorites", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val KEY_LIVE_CHANNELS = "favorites_live"
        private const val KEY_MOVIES = "favorites_movies"
        private const val KEY_SERIES = "favorites_series"
        
        @Volatile
        private var instance: FavoritesManager? = null
        
        fun getInstance(context: Context): FavoritesManager {
            // Double-checked locking with the volatile field means only one instance is ever
            // created, and using applicationContext stops the singleton from holding on to an
            // Activity.
            return instance ?: synchronized(this) {
                instance ?: FavoritesManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    // --- Data Models ---

    enum class FavoriteType {
        LIVE_CHANNEL, MOVIE, SERIES
    }

    /**
     * Gson stores these by field name, so renaming a field makes older saved JSON stop filling
     * that field.
     */
    data class FavoriteItem(
        val id: String, // Stream ID for Live/Movie, Series ID for Series
        val name: String,
        val type: FavoriteType,
        val coverUrl: String? = null, // Logo for Live, Cover for Movie/Series
        val timestamp: Long = System.currentTimeMillis(),
        // Optional fields for context if needed
        val providerCode: String? = null,
        val categoryId: String? = null
    )
    
    // --- Shared Operations ---

    /**
     * Add item to favorites
     */
    private fun addFavorite(key: String, item: FavoriteItem) {
        /**
         * For example, with stored ids [5, 3], adding 3 removes the old entry and inserts the new
         * one at index 0, giving [3, 5].
         */
        val currentFavorites = getFavoritesList(key).toMutableList()
        // Remove existing if any (to update timestamp/details)
        currentFavorites.removeAll { it.id == item.id } 
        currentFavorites.add(0, item) // Add to top
        saveFavoritesList(key, currentFavorites)
    }
    
    /**
     * Remove item from favorites
     */
    private fun removeFavorite(key: String, itemId: String) {
        // If the id is absent, the unchanged list is still written back.
        val currentFavorites = getFavoritesList(key).toMutableList()
        currentFavorites.removeAll { it.id == itemId }
        saveFavoritesList(key, currentFavorites)
    }
    
    /**
     * Retrieve list of favorites
     */
    private fun getFavoritesList(key: String): List<FavoriteItem> {
        // A missing key gives an empty list. Unparsable JSON is also caught below and treated as
        // empty, so the next add overwrites the corrupt value.
        val json = prefs.getString(key, null) ?: return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps the List element type, which erasure would
            // otherwise lose, so Gson builds FavoriteItem objects.
            val type = object : TypeToken<List<FavoriteItem>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Save list of favorites
     */
    private fun saveFavoritesList(key: String, favorites: List<FavoriteItem>) {
        val json = gson.toJson(favorites)
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so an
        // immediate read sees the new list.
        prefs.edit().putString(key, json).apply()
    }
    
    // --- Live Channels ---
    
    fun addLiveChannel(channel: StreamItem) {
        // Ids are stored as strings. The remove and check methods convert their Int argument the
        // same way, so both sides must come from the same numeric id.
        val item = FavoriteItem(
            id = channel.stream_id.toString(),
            name = channel.name,
            type = FavoriteType.LIVE_CHANNEL,
            coverUrl = channel.stream_icon
        )
        addFavorite(KEY_LIVE_CHANNELS, item)
    }
    
    fun removeLiveChannel(channelId: Int) {
        removeFavorite(KEY_LIVE_CHANNELS, channelId.toString())
    }
    
    fun isLiveChannelFavorited(channelId: Int): Boolean {
        return isFavorited(KEY_LIVE_CHANNELS, channelId.toString())
    }
    
    fun getFavoriteLiveChannels(): List<FavoriteItem> {
        return getFavoritesList(KEY_LIVE_CHANNELS)
    }

    // --- Movies ---

    fun addMovie(movieId: Int, movieName: String, coverUrl: String?) {
        val item = FavoriteItem(
            id = movieId.toString(),
            name = movieName,
            type = FavoriteType.MOVIE,
            coverUrl = coverUrl
        )
        addFavorite(KEY_MOVIES, item)
    }
    
    fun removeMovie(movieId: Int) {
        removeFavorite(KEY_MOVIES, movieId.toString())
    }
    
    fun isMovieFavorited(movieId: Int): Boolean {
        return isFavorited(KEY_MOVIES, movieId.toString())
    }
    
    fun getFavoriteMovies(): List<FavoriteItem> {
        return getFavoritesList(KEY_MOVIES)
    }

    // --- Series ---

    fun addSeries(series: GeoSeries, providerCode: String = "unknown", categoryId: String = "0") {
        // Series entries always carry providerCode and categoryId, falling back to "unknown" and
        // "0". Live and movie entries leave both null.
        val item = FavoriteItem(
            id = series.id.toString(),
            name = series.name,
            type = FavoriteType.SERIES,
            coverUrl = series.cover,
            providerCode = providerCode,
            categoryId = categoryId
        )
        addFavorite(KEY_SERIES, item)
    }
    
    fun removeSeries(seriesId: Int) {
        removeFavorite(KEY_SERIES, seriesId.toString())
    }
    
    fun isSeriesFavorited(seriesId: Int): Boolean {
        return isFavorited(KEY_SERIES, seriesId.toString())
    }
    
    fun getFavoriteSeries(): List<FavoriteItem> {
        return getFavoritesList(KEY_SERIES)
    }
    
    // --- Helpers ---

    private fun isFavorited(key: String, itemId: String): Boolean {
        // Each check parses the whole stored list again.
        return getFavoritesList(key).any { it.id == itemId }
    }
    
    /**
     * Get count of favorites by type
     */
    fun getFavoritesCount(type: FavoriteType): Int {
        // The when covers every FavoriteType value, so adding a new type will not compile until a
        // branch is added here.
        return when (type) {
            FavoriteType.LIVE_CHANNEL -> getFavoriteLiveChannels().size
            FavoriteType.MOVIE -> getFavoriteMovies().size
            FavoriteType.SERIES -> getFavoriteSeries().size
        }
    }

    fun getTotalFavoritesCount(): Int {
        // This does three separate reads and parses, one per key.
        return getFavoriteLiveChannels().size + getFavoriteMovies().size + getFavoriteSeries().size
    }

    /**
     * Clear all favorites
     */
    fun clearAllFavorites() {
        // Only the three favorites keys are removed; any other entries in the file stay.
        prefs.edit()
            .remove(KEY_LIVE_CHANNELS)
            .remove(KEY_MOVIES)
            .remove(KEY_SERIES)
            .apply()
    }
}
