/*
 * Pairs a category's GeoSeries list with a success flag and GeoPaginationInfo.
 */
package com.example.kayaliott.models

data class GeoSeriesListResponse(
    val success: Boolean,
    val category_id: String,
    val series: List<GeoSeries>,
    val pagination: GeoPaginationInfo
)
