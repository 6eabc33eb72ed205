package com.example.kayaliott.models

/**
 * Series category data model
 */
data class SeriesCategory(
    val category_id: String,
    val category_name: String,
    val display_name: String,
    val series_count: Int,
    val total_episodes: Int,
    val total_seasons: Int = 0,
    val provider_code: String
)
