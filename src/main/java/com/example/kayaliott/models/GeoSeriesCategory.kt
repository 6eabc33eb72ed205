/*
 * One series category with its counts; display name and provider code default to null, seasons to
 * zero.
 */
package com.example.kayaliott.models

data class GeoSeriesCategory(
    val category_id: String,
    val category_name: String,
    val display_name: String? = null,
    val provider_code: String? = null,
    val series_count: Int,
    val total_episodes: Int,
    val total_seasons: Int = 0
)
