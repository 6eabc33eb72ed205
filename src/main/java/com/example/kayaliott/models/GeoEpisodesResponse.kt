/*
 * Carries one series' episodes grouped by season, plus a success flag.
 */
package com.example.kayaliott.models

data class GeoEpisodesResponse(
    val success: Boolean,
    val series_id: Int,
    val seasons: List<GeoSeason>,
    val playback_note: String?
)
