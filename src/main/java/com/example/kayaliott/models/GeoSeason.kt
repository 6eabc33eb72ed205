/*
 * Groups one season's episodes, with episode_count stored separately from the episodes list.
 */
package com.example.kayaliott.models

data class GeoSeason(
    val season_number: Int,
    val episode_count: Int,
    val episodes: List<GeoEpisode>
)
