/*
 * Wraps a success flag, a total count and a GeoSeriesCategory list.
 */
package com.example.kayaliott.models

data class GeoSeriesCategoriesResponse(
    val success: Boolean,
    val total: Int,
    val categories: List<GeoSeriesCategory>
)
