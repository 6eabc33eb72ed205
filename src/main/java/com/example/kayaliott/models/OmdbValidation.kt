/*
 * Holds OMDb lookup results, with every field nullable and named exactly as its snake_case key.
 */
package com.example.kayaliott.models

data class OmdbValidation(
    val omdb_found: Boolean?,
    val omdb_rating: Float?,
    val omdb_duration_minutes: Int?,
    val validation_status: String?,
    val validation_action: String?
)
