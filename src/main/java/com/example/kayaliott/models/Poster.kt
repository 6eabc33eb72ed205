/*
 * Pairs a poster type label with its URL, both as non-nullable strings.
 */
package com.example.kayaliott.models

data class Poster(
    val type: String,
    val url: String
)
