/*
 * Holds a provider health summary parsed by Gson, which maps snake_case JSON keys such as
 * overall_status onto camelCase properties.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ProvidersHealthResponse(
    val success: Boolean,
    @SerializedName("overall_status") val overallStatus: String,
    @SerializedName("healthy_providers") val healthyProviders: Int,
    @SerializedName("total_providers") val totalProviders: Int,
    val providers: List<ProviderHealthDetail>,
    val timestamp: String
)
