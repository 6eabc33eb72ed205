/*
 * Loads all episodes of a series and restores which episode is current. Like the new-series
 * loader, it flattens, sorts and groups episodes by season. It then looks up the episode whose id
 * matches currentEpisodeId and selects that episode's season, rather than resetting to the first
 * season.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.runtime.MutableState
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode

internal suspend fun loadSeasonEpisodes(
    manager: ProviderManager, geoProviderCode: String, seriesId: Int,
    allEpisodes: MutableState<List<GeoEpisode>>,
    episodesBySeason: MutableState<Map<Int, List<GeoEpisode>>>,
    selectedSeasonNumber: MutableState<Int?>,
    currentEpisodeId: MutableState<String>,
    currentEpisode: MutableState<GeoEpisode?>,
    isLoadingEpisodes: MutableState<Boolean>,
) {
    val result = manager.getEpisodesForSeries(geoProviderCode, seriesId)
    result.onSuccess { episodesResult ->
        // Build flat list from all seasons
        val flat = episodesResult.seasons
            .flatMap { it.episodes }
            .sortedWith(compareBy({ it.season_number }, { it.episode_number }))
        allEpisodes.value = flat

        // Build grouped map
        val grouped = flat.groupBy { it.season_number }.toSortedMap()
        episodesBySeason.value = grouped

        // Find current episode by ID
        val ep = flat.find { it.episode_id == currentEpisodeId.value }
        currentEpisode.value = ep
        // For example, if the current episode is in season 2, season 2 becomes selected.
        selectedSeasonNumber.value = ep?.season_number

        println("SeriesPlayerScreen: Loaded ${flat.size} episodes across ${grouped.size} seasons")
        isLoadingEpisodes.value = false
    }
    // Failure leaves the earlier episode, season and grouping state untouched.
    result.onFailure { error ->
        println("SeriesPlayerScreen: Failed to load episodes: ${error.message}")
        isLoadingEpisodes.value = false
    }
}
