/*
 * Search reply carrying the query, grouped results and a total count.
 */
package com.example.kayaliott.models

data class SearchResponse(
    val success: Boolean,
    val query: String,
    val results: SearchResults,
    val total_results: Int
)
