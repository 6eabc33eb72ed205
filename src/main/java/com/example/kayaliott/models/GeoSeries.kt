package com.example.kayaliott.models

// Modelos para Series GEO
data class GeoSeries(
    val id: Int,
    val series_id: Int,
    val name: String,
    val category_id: String,
    val cover: String?,
    val poster_url: String?,
    val backdrop_url: String?,
    val description: String?,
    val plot: String?,
    val rating: Double,
    val year: Int?,
    val genre: String?,
    val episodes_count: Int,
    val seasons_count: Int,
    val original_name: String?
)
