/*
 * Loads every episode of a newly chosen series and rebuilds the caller's episode state from them.
 * Episodes from all seasons are flattened, sorted by season and then episode number, and grouped
 * by season. The selected season is then reset to the first one.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode

internal suspend fun loadNewSeriesEpisodes(
    manager: ProviderManager, geoProviderCode: String, newSeriesId: Int,
    allEpisodes: MutableState<List<GeoEpisode>>,
    episodesBySeason: MutableState<Map<Int, List<GeoEpisode>>>,
    selectedSeasonNumber: MutableState<Int?>,
    isLoadingEpisodes: MutableState<Boolean>,
) {
    val result = manager.getEpisodesForSeries(geoProviderCode, newSeriesId)
    result.onSuccess { episodesResult ->
        val flat = episodesResult.seasons
            .flatMap { it.episodes }
            .sortedWith(compareBy({ it.season_number }, { it.episode_number }))
        allEpisodes.value = flat

        // toSortedMap orders the keys ascending. For seasons {3, 1, 2}, firstOrNull below picks 1.
        // With no episodes it picks null.
        val grouped = flat.groupBy { it.season_number }.toSortedMap()
        episodesBySeason.value = grouped

        // Reset to first season
        selectedSeasonNumber.value = grouped.keys.firstOrNull()

        println("SeriesPlayerScreen: Loaded ${flat.size} episodes for series $newSeriesId")
        isLoadingEpisodes.value = false
    }
    // On failure, episodes from the previous series stay in state. Only the loading flag changes.
    result.onFailure { error ->
        println("SeriesPlayerScreen: Failed to load episodes: ${error.message}")
        isLoadingEpisodes.value = false
    }
}
