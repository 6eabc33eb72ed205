/*
 * Describes one movie stream, where only stream_id and name are required and every other detail
 * may be null.
 */
package com.example.kayaliott.models

/**
 * container_extension falls back to mp4 only when the argument is left out, and an explicit null
 * stays null.
 */
data class MovieMetadata(
    val stream_id: Int,
    val name: String,
    val year: Int?,
    val rating: Float?,
    val duration: Int?,
    val description: String?,
    val director: String?,
    val cast: String?,
    val genre: String?,
    val language: String?,
    val country: String?,
    val imdb_id: String?,
    val tmdb_id: Int?,
    val posters: List<Poster>?,
    val validation: OmdbValidation?,
    val container_extension: String? = "mp4"
)
