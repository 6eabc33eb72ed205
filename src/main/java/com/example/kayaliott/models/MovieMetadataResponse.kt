/*
 * Pairs a success flag with one movie's metadata, and the movie is declared non-null.
 */
package com.example.kayaliott.models

data class MovieMetadataResponse(
    val success: Boolean,
    val movie: MovieMetadata
)
