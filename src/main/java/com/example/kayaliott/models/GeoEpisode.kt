/*
 * Describes one episode by numeric id, episode_id and season and episode numbers; all its other
 * details are nullable.
 */
package com.example.kayaliott.models

data class GeoEpisode(
    val id: Int,
    val episode_id: String,
    val episode_number: Int,
    val season_number: Int,
    val title: String?,
    val duration: Int?,
    val air_date: String?,
    val metadata: Map<String, Any?>?,
    val stream_url: String?
)
