/*
 * Holds one endpoint string per provider operation; Gson's SerializedName maps snake_case keys
 * such as series_detail onto camelCase properties.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ProviderEndpoints(
    val categories: String,
    @SerializedName("category_series") val categorySeries: String,
    @SerializedName("series_detail") val seriesDetail: String,
    @SerializedName("series_episodes") val seriesEpisodes: String,
    val health: String
)
