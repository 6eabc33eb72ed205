/*
 * Adds provider id, name and base URL to health data; unlike ProviderHealth, responseTimeMs is
 * nullable here.
 */
package com.example.kayaliott.models

import com.google.gson.annotations.SerializedName

data class ProviderHealthDetail(
    val id: String,
    val name: String,
    @SerializedName("api_base_url") val apiBaseUrl: String,
    val reachable: Boolean,
    @SerializedName("response_time_ms") val responseTimeMs: Double?,
    val status: String
)
